package com.weldazo.protocol.response;

public class UserInfoResponse extends BaseResponse {
    private long userId;
    private int level;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        userId = readUInt32(data);
        level = readByte(data);
    }

    public long getUserId() {
        return userId;
    }

    public int getLevel() {
        return level;
    }
}
