package com.weldazo.protocol.response;

public class SessionResponse extends BaseResponse {
    private long sessionId;
    private int flags;
    private long expireTime;
    private byte[] data;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        sessionId = readUInt32(data);
        flags = readByte(data);
        expireTime = readUInt32(data);
        int len = readShort(data);
        this.data = readBytes(data, len);
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getFlags() {
        return flags;
    }

    public byte[] getData() {
        return data;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
