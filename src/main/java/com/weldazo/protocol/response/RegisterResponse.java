package com.weldazo.protocol.response;

/**
 * Reads a single unsigned code byte, which getCode exposes.
 */
public class RegisterResponse extends BaseResponse {
    private int code;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        code = readByte(data);
    }

    public int getCode() {
        return code;
    }
}
