/*
 * Reads a session id, the value kept as csId and a result value from the body, in that order; the
 * reads follow each other, so the order of these fields must match the data's order.
 */
package com.weldazo.protocol.response;

public class CustomerServiceResponse extends BaseResponse {
    private long sessionId;
    private long csId;
    private int result;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        sessionId = readUInt32(data);
        csId = readUInt32(data);
        result = readByte(data);
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getCsId() {
        return csId;
    }

    public int getResult() {
        return result;
    }
}
