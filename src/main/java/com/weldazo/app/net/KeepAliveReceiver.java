/*
 * Sends a periodic keep-alive probe over the shared dispatcher connection, driven by a repeating
 * wake-up alarm. start registers one receiver instance for an app-specific broadcast action and
 * sets an alarm that fires that broadcast. Each broadcast reaches onReceive, which encrypts a
 * probe with the dispatcher's key and writes it straight to the socket. stop unregisters the
 * receiver and cancels the alarm, and the started flag makes a repeated start or stop do nothing.
 */
package com.weldazo.app.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.weldazo.app.packet.MessageType;
import com.weldazo.protocol.request.ProbeRequest;
import com.weldazo.image.util.Logger;

public class KeepAliveReceiver extends BroadcastReceiver {

    public static boolean started = false;
    private static KeepAliveReceiver instance;

    public static String keepAliveAction = "com.weldazo.api.action_keep_alive";

    public static synchronized void start(Context context) {
        if (!started) {
            if (instance == null) {
                instance = new KeepAliveReceiver();
            }
            started = true;
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The package name is appended before both the filter and the alarm intent are built,
            // so they share one action; stop reads the same field, so its PendingIntent matches
            // this one for cancel.
            keepAliveAction += ("." + context.getPackageName());
            IntentFilter filter = new IntentFilter(keepAliveAction);
            context.registerReceiver(instance, filter);

            Intent intent = new Intent();
            intent.setAction(keepAliveAction);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            // 从现在开始每90秒来唤醒手机
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 90000L, pi);
        }
    }

    public static synchronized void stop(Context context) {
        if (started) {
            started = false;
            if (instance != null) {
                context.unregisterReceiver(instance);
                // Clearing the instance makes the next start create and register a fresh receiver.
                instance = null;
            }
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent();
            intent.setAction(keepAliveAction);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            am.cancel(pi);
        }
    }

    protected void handleIntent(Intent intent) {
        String event = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (keepAliveAction.equals(event)) {
            try {
                ProbeRequest probe = (ProbeRequest) MessageType.C2U_NOTIFY_CLIENT_ONLINE.getBody();
                probe.buildProbe();
                // The probe goes through writeBytes, outside the send queue, so it gets no reply
                // matching or timeout and is skipped when no connection is set.
                byte[] bytes = probe.encrypt(PacketDispatcher.getSecretKey());
                PacketDispatcher.getInstance().writeBytes(bytes, 0, bytes.length);
                Logger.debug("keepalive", "keepalive");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(intent);
    }

}
