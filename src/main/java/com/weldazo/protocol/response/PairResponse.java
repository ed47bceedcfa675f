package com.weldazo.protocol.response;

public class PairResponse extends BaseResponse {
    private long first;
    private long second;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        first = readUInt32(data);
        second = readUInt32(data);
    }

    public long getSecond() {
        return second;
    }

    public long getFirst() {
        return first;
    }
}
