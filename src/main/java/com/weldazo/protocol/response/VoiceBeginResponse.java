/*
 * Reads the session id and then a result value from the body, in that order; the getters return
 * both.
 */
package com.weldazo.protocol.response;

public class VoiceBeginResponse extends BaseResponse {
    private long sessionId;
    private int result;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        sessionId = readUInt32(data);
        result = readByte(data);
    }


    public long getSessionId() {
        return sessionId;
    }

    public int getResult() {
        return result;
    }
}
