package com.weldazo.protocol.response;

public class VersionResponse extends BaseResponse {
    private long serverTime;
    private int interval;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        serverTime = readUInt32(data);
        interval = readByte(data);
    }

    public long getServerTime() {
        return serverTime;
    }

    public int getInterval() {
        return interval;
    }
}
