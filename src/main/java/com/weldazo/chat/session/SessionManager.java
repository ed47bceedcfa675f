/*
 * Process-wide singleton that holds the current ChatSession and the app Context. It builds
 * customer-service and session-end requests from MessageType bodies and sends them through
 * PacketDispatcher. Listener registration is forwarded to ChatDispatcher.
 */
package com.weldazo.chat.session;

import android.content.Context;

import com.weldazo.app.net.PacketDispatcher;
import com.weldazo.app.packet.MessageType;
import com.weldazo.protocol.request.CustomerServiceRequest;
import com.weldazo.protocol.request.SessionEndRequest;

public class SessionManager {
    private Context context;

    private static SessionManager instance;

    /**
     * Lazy creation under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private SessionManager() {
    }

    public void clearSession() {
        // Drops the session without sending any end request to the server.
        this.session = null;
    }

    private ChatSession session;

    /**
     * Request Customer Service.
     *
     * @param originTag the origin tag's bytes.
     */
    public void requestCustomerService(byte[] originTag) {
        // The request body comes from the message-type table and is marked single-instance before
        // being sent.
        CustomerServiceRequest req = (CustomerServiceRequest) MessageType.C2U_REQ_CUSTOMER_SERVICE.getBody();
        req.buildCustomerService(originTag);
        req.setSingleInstance(true);
        PacketDispatcher.getInstance().send(req);
    }

    public void endSession() {
        // A local copy keeps the check and use consistent if the field is changed concurrently.
        // The session is dropped right after the request is sent, without waiting for a reply, and
        // nothing happens if no session exists.
        ChatSession session = this.session;
        if (session != null) {
            SessionEndRequest req = (SessionEndRequest) MessageType.C2U_REQ_SESSION_END.getBody();
            req.buildSessionEnd(session.getSessionId());
            PacketDispatcher.getInstance().send(req);
            this.session = null;
        }
    }

    public void addListener(SessionListener listener) {
        ChatDispatcher.getInstance().addListener(listener);
    }

    public boolean removeListener(SessionListener listener) {
        return ChatDispatcher.getInstance().removeListener(listener);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ChatSession getSession() {
        return session;
    }

    public void setSession(ChatSession currentSession) {
        this.session = currentSession;
    }
}
