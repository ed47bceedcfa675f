package com.weldazo.chat.session;

import com.weldazo.chat.customerservice.CustomerService;
import com.weldazo.message.model.Message;
import com.weldazo.message.model.VoiceMessage;

/**
 * Callbacks are invoked from ListenerDispatcher, on the thread of that handler's looper.
 */
public interface SessionListener {

    /**
     * SessionCreated Event
     *
     * @param success
     * @param serviceId CustomerService ID
     */
    void onSessionCreated(boolean success, long serviceId);

    /**
     * SessionChanged Event
     *
     * @param success
     * @param serviceId New CustomerService ID
     */
    void onSessionChanged(boolean success, long serviceId);

    /**
     * onSessionEnded Event
     *
     * @param success
     * @param timeout
     * @param reason
     */
    void onSessionEnded(boolean success, boolean timeout, long reason);

    /**
     * Customer Service has assigned or be challenged.
     *
     * @param service CustomerService
     */
    void onCustomerServiceAssigned(CustomerService service);

    /**
     * MessageRecieved Event
     *
     * @param msg received message.
     */
    void onMessageReceived(Message msg);

    /**
     * Message Sent Event
     *
     * @param success
     * @param msg
     */
    void onMessageSent(boolean success, Message msg);

    /**
     * Voice finished Event
     *
     * @param mesg Voice Message recorded
     */
    void onVoiceFinished(VoiceMessage mesg);

    /**
     * Voice Queued Event
     *
     * @param mesg Voice Message to be queued
     */
    void onVoiceQueued(VoiceMessage mesg);

    /**
     * Voice Removed Event
     *
     * @param mesg Voice Message to be removed from queue
     */
    void onVoiceRemoved(VoiceMessage mesg);

    /**
     * Voice Ready Event
     *
     * @param mesg Voice Message ready to be send
     */
    void onVoiceReady(VoiceMessage mesg);

    /**
     * Voice Progress Event
     *
     * @param mesg Current VoiceMessage
     * @param net  current voice net volume
     * @param time current voice elapsed seconds
     */
    void onVoiceProgress(VoiceMessage mesg, int net, long time);

    /**
     * Error Event
     *
     * @param error Error occurred
     */
    void onError(ErrorCode error);
}
