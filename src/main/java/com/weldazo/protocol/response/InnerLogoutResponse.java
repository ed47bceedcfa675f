package com.weldazo.protocol.response;

/**
 * A response with no fields: nothing is parsed, and decryptBody returns an empty array instead of
 * the stored body.
 */
public class InnerLogoutResponse extends BaseResponse {
    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
    }

    @Override
    public byte[] decryptBody(byte[] key) {
        return new byte[0];
    }
}
