package com.weldazo.protocol.response;

public class ProfileResponse extends BaseResponse {
    private long accountId;
    private int version;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        accountId = readUInt32(data);
        version = readByte(data);
    }


    public long getAccountId() {
        return accountId;
    }

    public int getVersion() {
        return version;
    }
}
