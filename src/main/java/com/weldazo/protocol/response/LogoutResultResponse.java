package com.weldazo.protocol.response;

/**
 * Reads a single unsigned byte from the body into result.
 */
public class LogoutResultResponse extends BaseResponse {
    int result;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        result = readByte(data);
    }
}
