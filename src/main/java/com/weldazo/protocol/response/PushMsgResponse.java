package com.weldazo.protocol.response;

/**
 * Reads a single unsigned byte from the body into status.
 */
public class PushMsgResponse extends BaseResponse {
    private int status;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        status = readByte(data);
    }
}
