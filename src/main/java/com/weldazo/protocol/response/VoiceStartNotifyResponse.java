/*
 * Reads a session id and then a date from the body; the date comes second, so swapping the reads
 * would swap the values.
 */
package com.weldazo.protocol.response;

public class VoiceStartNotifyResponse extends BaseResponse {
    private long sessionId;
    private long date;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        sessionId = readUInt32(data);
        date = readUInt32(data);
    }

    public long getDate() {
        return date;
    }

    public long getSessionId() {
        return sessionId;
    }
}
