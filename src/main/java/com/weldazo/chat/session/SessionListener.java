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
     * SessionEnded Event
     *
     * @param success
     * @param sessionId ended session ID
     */
    void onSessionEnded(boolean success, long sessionId);

    /**
     * CustomerServiceChanged Event
     *
     * @param success
     * @param timeout
     * @param serviceId New CustomerService ID
     */
    void onCustomerServiceChanged(boolean success, boolean timeout, long serviceId);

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
     * Voice Queued Event
     *
     * @param mesg Voice Message queued for upload
     */
    void onVoiceQueued(VoiceMessage mesg);

    /**
     * Voice finished Event
     *
     * @param mesg Voice Message recorded
     */
    void onVoiceFinished(VoiceMessage mesg);

    /**
     * Voice Receiving Event
     *
     * @param mesg Voice Message being received
     */
    void onVoiceReceiving(VoiceMessage mesg);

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
     * @param frames     frames encoded so far
     * @param durationMs milliseconds recorded so far
     */
    void onVoiceProgress(VoiceMessage mesg, int frames, long durationMs);

    /**
     * Error Event
     *
     * @param error Error occurred
     */
    void onError(ErrorCode error);
}
