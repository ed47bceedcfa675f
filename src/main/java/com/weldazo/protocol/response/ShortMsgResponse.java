/*
 * Reads a short message from the body: csId, type, date, then a content array prefixed by its
 * length, in that order.
 */
package com.weldazo.protocol.response;

public class ShortMsgResponse extends BaseResponse {
    private long csId;
    private int type;
    private long date;
    private byte[] content;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        csId = readUInt32(data);
        type = readByte(data);
        date = readUInt32(data);
        // The value read here is the content's length; readBytes is then asked for that many bytes
        // of what follows.
        int len = readShort(data);
        content = readBytes(data, len);
    }

    public int getType() {
        return type;
    }

    public long getCsId() {
        return csId;
    }

    public long getDate() {
        return date;
    }

    public byte[] getContent() {
        return content;
    }
}
