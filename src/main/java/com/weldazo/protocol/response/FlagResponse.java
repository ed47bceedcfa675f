package com.weldazo.protocol.response;

public class FlagResponse extends BaseResponse {
    int flag;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        flag = readByte(data);
    }
}
