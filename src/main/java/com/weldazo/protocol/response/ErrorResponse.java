/*
 * A response that carries only an error code. Both constructors set the type to
 * MessageType.ERROR_PACKET, and the one-argument form also stores the code. Parsing reads nothing,
 * and decrypting returns an empty array.
 */
package com.weldazo.protocol.response;

import com.weldazo.app.packet.MessageType;

public class ErrorResponse extends BaseResponse {
    private int errorCode;

    public ErrorResponse(int error) {
        this();
        errorCode = error;
    }

    public ErrorResponse() {
        setType(MessageType.ERROR_PACKET);
    }

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public byte[] decryptBody(byte[] key) {
        return new byte[0];
    }
}
