/*
 * Reads a one-byte length, then that many payload bytes, which it keeps privately.
 */
package com.weldazo.protocol.response;

public class ForceLogoutResponse extends BaseResponse {
    private byte[] payload;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        int len = readByte(data);
        payload = readBytes(data, len);
    }
}
