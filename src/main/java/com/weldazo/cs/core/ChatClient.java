/*
 * Singleton that registers itself with SessionManager and turns session events into screen and
 * unread updates. Unread counts come from DatabaseManager and reach registered listeners on the
 * main thread through mainHandler; online changes reach the attached chat screen the same way.
 * While a chat screen is attached, new messages send no unread count, and attaching one marks
 * everything read and reports zero. ConfigManager drives setOnline from its login flow.
 */
package com.weldazo.cs.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weldazo.app.net.upload.download.GetCsInfoRequest;
import com.weldazo.app.net.upload.UploadStateListener;
import com.weldazo.chat.customerservice.CustomerService;
import com.weldazo.chat.database.DatabaseManager;
import com.weldazo.chat.session.ErrorCode;
import com.weldazo.chat.session.SessionListener;
import com.weldazo.chat.session.SessionManager;
import com.weldazo.cssdk.main.CSService;
import com.weldazo.cssdk.main.IUnReadMessageListener;
import com.weldazo.cssdk.ui.ClientChatActivity;
import com.weldazo.message.model.Message;
import com.weldazo.message.model.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side state of the SDK: online state, the attached chat screen, unread listeners and the
 * current customer service. Made on the main thread.
 */
public class ChatClient implements SessionListener {

    private static ChatClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guarded by its own monitor; notifyUnRead copies it before calling out.
     */
    private final List<IUnReadMessageListener> unReadListeners = new ArrayList<IUnReadMessageListener>();

    private volatile boolean online = false;

    private ClientChatActivity chatActivity;

    private CustomerService customerService;

    /**
     * Built lazily once; its constructor registers with SessionManager, so the first call also
     * starts listening for session events.
     */
    public static synchronized ChatClient getInstance() {
        if (instance == null) {
            instance = new ChatClient();
        }
        return instance;
    }

    private ChatClient() {
        SessionManager.getInstance().addListener(this);
    }

    public void addUnReadMessageListener(IUnReadMessageListener listener) {
        synchronized (unReadListeners) {
            // Null and duplicate listeners are ignored, so each listener is called once per
            // change.
            if (listener != null && !unReadListeners.contains(listener)) {
                unReadListeners.add(listener);
            }
        }
    }

    public void removeUnReadMessageListener(IUnReadMessageListener listener) {
        synchronized (unReadListeners) {
            unReadListeners.remove(listener);
        }
    }

    /**
     * Shows or hides the floating entry through the service.
     */
    public void setShowPopEnter(boolean show) {
        // Uses the context stored by ConfigManager.init, so that init must have run first.
        Context context = ConfigManager.getInstance().getContext();
        context.startService(CSLauncher.command(context,
                show ? CSService.ACTION_SHOW_POP_ENTER : CSService.ACTION_HIDE_POP_ENTER));
    }

    /**
     * True while the chat screen is attached.
     */
    public boolean isChatOpen() {
        return chatActivity != null;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * The screen is told on the main thread: online, it requests a customer service.
     */
    void setOnline(final boolean online) {
        // The flag changes at once for isOnline callers on any thread; only the screen callback
        // waits for the main thread.
        this.online = online;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (chatActivity != null) {
                    chatActivity.onOnlineChanged(online);
                }
            }
        });
    }

    /**
     * Called after the database is opened for a user.
     */
    public void reload() {
        notifyUnRead(DatabaseManager.getInstance().getUnreadCount());
    }

    /**
     * Fetches the customer service's info; the listener gets it.
     */
    public void attach(final long csId, final UploadStateListener listener) {
        // An id of 0 sends no request.
        if (csId == 0) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The request is built and executed on the main thread.
                GetCsInfoRequest request = new GetCsInfoRequest(csId);
                request.setListener(listener);
                request.execute();
            }
        });
    }

    public void updateCustomerService(CustomerService cs) {
        customerService = cs;
    }

    public void attachChatActivity(ClientChatActivity activity) {
        chatActivity = activity;
        // Marking all read and reporting zero keeps listeners in step with an open chat.
        DatabaseManager.getInstance().markAllRead();
        notifyUnRead(0);
    }

    public void detachChatActivity(ClientChatActivity activity) {
        // Only the attached instance can detach, so an old screen closing late cannot clear a
        // newer one attached before it.
        if (chatActivity == activity) {
            chatActivity = null;
        }
    }

    private void notifyUnRead(final int count) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Object[] listeners;
                synchronized (unReadListeners) {
                    // The snapshot lets a listener add or remove listeners from inside its
                    // callback without disturbing the loop or holding the lock.
                    listeners = unReadListeners.toArray();
                }
                for (Object l : listeners) {
                    ((IUnReadMessageListener) l).onUnReadMessageChanged(count);
                }
            }
        });
    }

    @Override
    public void onMessageReceived(Message msg) {
        // With the chat open no count is sent; listeners last got zero when it was attached.
        if (chatActivity == null) {
            notifyUnRead(DatabaseManager.getInstance().getUnreadCount());
        }
    }

    /**
     * The remaining session events need no handling here.
     */
    @Override
    public void onSessionCreated(boolean success, long serviceId) {
    }

    @Override
    public void onSessionEnded(boolean success, long serviceId) {
    }

    @Override
    public void onCustomerServiceChanged(boolean success, boolean timeout, long reason) {
    }

    @Override
    public void onCustomerServiceAssigned(CustomerService service) {
    }

    @Override
    public void onMessageSent(boolean success, Message msg) {
    }

    @Override
    public void onVoiceQueued(VoiceMessage mesg) {
    }

    @Override
    public void onVoiceFinished(VoiceMessage mesg) {
    }

    @Override
    public void onVoiceReceiving(VoiceMessage mesg) {
    }

    @Override
    public void onVoiceReady(VoiceMessage mesg) {
    }

    @Override
    public void onVoiceProgress(VoiceMessage mesg, int net, long time) {
    }

    @Override
    public void onError(ErrorCode error) {
    }
}
