package com.weldazo.protocol.response;

public class IdResponse extends BaseResponse {
    private long id;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        id = readUInt32(data);
    }

    public long getId() {
        return id;
    }
}
