package com.weldazo.protocol.request;

public class AckRequest extends BaseRequest {
    public AckRequest buildAck(long sessionID) {
        startPacket();
        received = true;
        int len = 0;
        len += writeInt32(sessionID);
        finishPacket(len);
        return this;
    }
}
