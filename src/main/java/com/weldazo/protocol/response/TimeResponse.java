package com.weldazo.protocol.response;

public class TimeResponse extends BaseResponse {
    private long startTime;
    private long endTime;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        startTime = readUInt32(data);
        endTime = readUInt32(data);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
