/*
 * Reads a chat message: a 4-byte session id, a type byte, a 4-byte date value, a two-byte length,
 * then that many payload bytes. The payload field shares its name with the parameter, hence
 * this.data.
 */
package com.weldazo.protocol.response;

public class ChatMsgResponse extends BaseResponse {
    private long sessionId;
    private int type;
    private long date;
    private byte[] data;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        sessionId = readUInt32(data);
        type = readByte(data);
        date = readUInt32(data);
        int len = readShort(data);
        this.data = readBytes(data, len);
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public long getDate() {
        return date;
    }
}
