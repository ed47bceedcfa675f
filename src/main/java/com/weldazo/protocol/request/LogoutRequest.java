package com.weldazo.protocol.request;

public class LogoutRequest extends BaseRequest {
    public LogoutRequest buildLogout(long sessionID) {
        startPacket();
        received = true;
        int len = writeInt32(sessionID);
        finishPacket(len);
        return this;
    }
}
