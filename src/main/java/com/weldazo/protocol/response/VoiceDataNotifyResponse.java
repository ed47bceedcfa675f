/*
 * Reads a voice data notice: a 4-byte session id, a frame-count byte, a one-byte length, then that
 * many payload bytes, in the same layout FrameRequest writes.
 */
package com.weldazo.protocol.response;

public class VoiceDataNotifyResponse extends BaseResponse {
    private long sessionId;
    private byte[] payload;
    private int frames;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        sessionId = readUInt32(data);
        frames = readByte(data);
        int leng = readByte(data);
        payload = readBytes(data, leng);
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getFrames() {
        return frames;
    }
}
