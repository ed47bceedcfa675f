/*
 * Reads one session id from the body; getSessionId returns it.
 */
package com.weldazo.protocol.response;

public class VoiceEndNotifyResponse extends BaseResponse {
    private long sessionId;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        sessionId = readUInt32(data);
    }

    public long getSessionId() {
        return sessionId;
    }
}
