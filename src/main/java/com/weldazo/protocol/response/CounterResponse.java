package com.weldazo.protocol.response;

public class CounterResponse extends BaseResponse {
    private long total;
    private long used;
    private int level;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        total = readUInt32(data);
        used = readUInt32(data);
        level = readByte(data);
    }

    public long getTotal() {
        return total;
    }


    public long getUsed() {
        return used;
    }

    public int getLevel() {
        return level;
    }
}
