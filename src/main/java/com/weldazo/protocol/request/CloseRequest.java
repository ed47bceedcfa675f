package com.weldazo.protocol.request;

public class CloseRequest extends BaseRequest {
    public CloseRequest buildClose(long sessionID) {
        startPacket();
        received = true;
        int len = 0;
        len += writeInt32(sessionID);
        finishPacket(len);
        return this;
    }
}
