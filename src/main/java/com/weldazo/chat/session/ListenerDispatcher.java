/*
 * Handler that turns the numeric `what` codes posted by ChatSession and other senders into
 * SessionListener callbacks. Each code is fanned out to every listener registered at that moment,
 * in the order they were added. The payload is taken from obj, and success or detail flags from
 * arg1 and arg2.
 */
package com.weldazo.chat.session;

import android.os.Handler;

import com.weldazo.chat.customerservice.CustomerService;
import com.weldazo.message.model.Message;
import com.weldazo.message.model.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener Dispatcher
 */
class ListenerDispatcher extends Handler {
    /**
     * Plain list; listeners are called in the order they were added, and adding the same one twice
     * makes it receive each event twice.
     */
    List<SessionListener> listeners = new ArrayList<>();

    void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    boolean removeListener(SessionListener listener) {
        // Removes one matching entry and returns whether one was found.
        return listeners.remove(listener);
    }

    @Override
    public void dispatchMessage(android.os.Message msg) {
        if (listeners == null) {
            return;
        }
        Object[] tempList;

        // A snapshot copy lets a listener add or remove listeners during a callback without
        // changing or breaking the loop in progress.
        tempList = listeners.toArray();

        switch (msg.what) {

            case 16:
                for (Object listener : tempList) {
                    ((SessionListener) listener).onMessageReceived((Message) msg.obj);
                }
                break;
            case 17:
                for (Object listener : tempList) {
                    ((SessionListener) listener).onVoiceReceiving((VoiceMessage) msg.obj);
                }
                break;
            case 18:
                for (Object listener : tempList) {
                    ((SessionListener) listener).onVoiceReady((VoiceMessage) msg.obj);
                }
                break;
            case 19:
                for (Object listener : tempList) {
                    ((SessionListener) listener).onVoiceQueued((VoiceMessage) msg.obj);
                }
                break;
            case 20:
                for (Object listener : tempList) {
                    ((SessionListener) listener).onVoiceProgress((VoiceMessage) msg.obj, msg.arg1, msg.arg2);
                }
                break;
            case 21:
                // arg1 0 means success; ChatSession puts 1 here for local failures and the raw
                // server result for queued messages.
                Message message = (Message) msg.obj;
                for (Object listener : tempList) {
                    if (msg.arg1 == 0) {
                        ((SessionListener) listener).onMessageSent(true, message);
                    } else {
                        ((SessionListener) listener).onMessageSent(false, message);
                    }
                }
                break;
            case 23:
                for (Object listener : tempList) {
                    ((SessionListener) listener).onVoiceFinished((VoiceMessage) msg.obj);
                }
                break;
            case 25:
                for (Object listener : tempList) {
                    ((SessionListener) listener).onError((ErrorCode) msg.obj);
                }
                break;
            // obj must be a boxed Long id for the casts in codes 32 to 34 to succeed.
            case 32:
                for (Object listener : tempList) {
                    if (msg.arg1 == 0) {
                        ((SessionListener) listener).onSessionCreated(true, (long) msg.obj);
                    } else {
                        ((SessionListener) listener).onSessionCreated(false, (long) msg.obj);
                    }
                }
                break;
            case 33:
                for (Object listener : tempList) {
                    if (msg.arg1 == 0) {
                        ((SessionListener) listener).onSessionEnded(true, (long) msg.obj);
                    } else {
                        ((SessionListener) listener).onSessionEnded(false, (long) msg.obj);
                    }
                }
                break;
            case 34:
                for (Object listener : tempList) {
                    // A successful change reports a timeout unless arg2 is 0; a failed change
                    // always reports a timeout. Example: arg1 0 and arg2 0 give (true, false, id);
                    // arg1 1 gives (false, true, id).
                    if (msg.arg1 == 0) {
                        ((SessionListener) listener).onCustomerServiceChanged(true, msg.arg2 == 0, (long) msg.obj);
                    } else {
                        ((SessionListener) listener).onCustomerServiceChanged(false, true, (long) msg.obj);
                    }
                }
                break;
            case 35:
                for (Object listener : tempList) {
                    ((SessionListener) listener).onCustomerServiceAssigned((CustomerService) msg.obj);
                }
                break;
            // Unknown codes, including the what value 0 of a plain posted Runnable, are ignored.
            default:
                break;
        }
    }
}
