package com.weldazo.protocol.response;

public class DataResponse extends BaseResponse {
    private long userId;
    private byte[] payload;
    private int type;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        userId = readUInt32(data);
        type = readByte(data);
        int leng = readByte(data);
        payload = readBytes(data, leng);
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getUserId() {
        return userId;
    }

    public int getType() {
        return type;
    }
}
