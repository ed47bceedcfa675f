/*
 * Reads two ids from the body, the original one and then the new one, in that order, and returns
 * each through its getter.
 */
package com.weldazo.protocol.response;

public class ChangeCsNotifyResponse extends BaseResponse {
    private long originCsId;
    private long newCsId;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        originCsId = readUInt32(data);
        newCsId = readUInt32(data);
    }

    public long getOriginCsId() {
        return originCsId;
    }

    public long getNewCsId() {
        return newCsId;
    }
}
