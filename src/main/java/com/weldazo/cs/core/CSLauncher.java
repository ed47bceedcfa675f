/*
 * Turns SDK calls into explicit intents for CSService, each carrying an action and extras. It
 * remembers the last user passed to start, so a repeated start for that user only logs in.
 */
package com.weldazo.cs.core;

import android.content.Context;
import android.content.Intent;

import com.weldazo.chat.session.SessionManager;
import com.weldazo.cssdk.main.CSService;
import com.weldazo.image.util.StoragePaths;

/**
 * Sends the SDK's commands to CSService as explicit intents.
 */
public class CSLauncher {

    // 最近一次init的用户
    private static String lastUser;

    public static void prepare(Context context) {
        // The application context is stored, so the session manager does not hold on to an
        // activity.
        SessionManager.getInstance().setContext(context.getApplicationContext());
        // Both directory getters are called only for their effect; their results are discarded.
        StoragePaths.getVoiceDir();
        StoragePaths.getImageDir();
    }

    public static void init(Context context) {
        SessionManager.getInstance().setContext(context);
    }

    /**
     * A user other than the last initialised one initialises the service (which then logs in);
     * the same user only logs in.
     */
    public static synchronized void start(Context context, String username) {
        Intent intent;
        // Trace: start("a") sends INIT, a second start("a") sends LOGIN, and start("b") sends INIT
        // again. A null name always sends INIT, because lastUser is then set to null too and null
        // never equals itself here.
        if (username == null || !username.equals(lastUser)) {
            lastUser = username;
            intent = command(context, CSService.ACTION_INIT);
        } else {
            intent = command(context, CSService.ACTION_LOGIN);
        }
        intent.putExtra("CS_USER_NAME", username);
        context.startService(intent);
    }

    public static void restart(Context context) {
        context.startService(command(context, CSService.ACTION_CANCEL_LOGIN));
    }

    public static void startChat(Context context, String tag) {
        Intent intent = command(context, CSService.ACTION_START);
        intent.putExtra("originAdd", tag);
        context.startService(intent);
    }

    public static void bindAccount(Context context, String pertainID) {
        Intent intent = command(context, CSService.ACTION_BIND_ACCOUNT);
        intent.putExtra("CS_BIND_ACCOUNT", pertainID);
        context.startService(intent);
    }

    public static synchronized void stop(Context context) {
        // Clearing lastUser makes the next start initialise again, even for the same user.
        lastUser = null;
        context.stopService(new Intent(context, CSService.class));
    }

    /**
     * Package-private so ChatClient can build its pop-entry commands the same way.
     */
    static Intent command(Context context, String action) {
        Intent intent = new Intent(context, CSService.class);
        intent.setAction(action);
        return intent;
    }
}
