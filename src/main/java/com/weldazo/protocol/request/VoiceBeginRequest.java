/*
 * Builds a packet whose body is only the 4-byte session id and marks a reply as expected.
 */
package com.weldazo.protocol.request;

public class VoiceBeginRequest extends BaseRequest {
    public VoiceBeginRequest buildVoiceBegin(long sessionID) {
        startPacket();
        replyExpected = true;
        int len = 0;
        len += writeInt32(sessionID);
        finishPacket(len);
        return this;
    }
}
