/*
 * Reads the original id, the new id and a level read with readByte from the body, in that order,
 * and returns each through a getter; the reads follow each other, so reordering them would shift
 * values between fields.
 */
package com.weldazo.protocol.response;

public class ChangeCsResponse extends BaseResponse {
    private long originCsId;
    private long newCsId;
    private int level;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        originCsId = readUInt32(data);
        newCsId = readUInt32(data);
        level = readByte(data);
    }

    public long getOriginCsId() {
        return originCsId;
    }


    public long getNewCsId() {
        return newCsId;
    }

    public int getLevel() {
        return level;
    }
}
