package com.weldazo.protocol.response;

public class MessageResponse extends BaseResponse {
    private long msgId2;
    private int code;
    private long timestamp3;
    private byte[] content;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        msgId2 = readUInt32(data);
        code = readByte(data);
        timestamp3 = readUInt32(data);
        int len = readShort(data);
        content = readBytes(data, len);
    }

    public int getCode() {
        return code;
    }

    public long getMsgId2() {
        return msgId2;
    }

    public long getTimestamp() {
        return timestamp3;
    }

    public byte[] getContent() {
        return content;
    }
}
