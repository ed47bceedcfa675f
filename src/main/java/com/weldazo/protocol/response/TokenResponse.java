package com.weldazo.protocol.response;

public class TokenResponse extends BaseResponse {
    private long token;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        token = readUInt32(data);
    }

    public long getToken() {
        return token;
    }
}
