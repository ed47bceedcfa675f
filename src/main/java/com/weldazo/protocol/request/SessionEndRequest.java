/*
 * Builds a packet whose body is only the 4-byte session id and marks a reply as expected.
 */
package com.weldazo.protocol.request;

public class SessionEndRequest extends BaseRequest {
    public SessionEndRequest buildSessionEnd(long sessionID) {
        startPacket();
        replyExpected = true;
        int len = writeInt32(sessionID);
        finishPacket(len);
        return this;
    }
}
