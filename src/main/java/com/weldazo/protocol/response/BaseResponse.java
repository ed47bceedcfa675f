/*
 * Base for incoming packets. parse sets a single read cursor to the given offset, then the
 * subclass's parseResponse pulls fields with readByte, readShort, readUInt32 and readBytes, and
 * each of these advances the cursor. Because the cursor is the only position state, fields must be
 * read in wire order. decryptBody replaces the stored body with its decrypted form when isEncrypt
 * is true and a key is given; if decryption fails, it logs the message id and returns the body
 * unchanged. The request that produced the response can be attached for later lookup.
 */
package com.weldazo.protocol.response;

import com.weldazo.app.packet.Packet;
import com.weldazo.protocol.request.BaseRequest;
import com.weldazo.image.util.ByteUtils;
import com.weldazo.image.util.CipherUtil;
import com.weldazo.image.util.Logger;

public abstract class BaseResponse extends Packet {
    protected byte[] body;
    private BaseRequest request;
    private int readPos = 0;

    public void parse(byte[] data, int offset, int count) throws Exception {
        readPos = offset;
        parseBody(data, readPos, count);
        readPos += 0;
        parseResponse(data, offset, count);
    }

    protected void parseBody(byte[] data, int offset, int count) {
        readPos += 0;
    }

    protected int readByte(byte[] data) {
        return ByteUtils.toUnsignedByte(data[readPos++]);
    }

    protected int readShort(byte[] data) {
        // Java evaluates arguments left to right, so the byte at the cursor is passed first and
        // the next byte second.
        return ByteUtils.combineShort(data[readPos++], data[readPos++]);
    }

    protected long readUInt32(byte[] data) {
        return ByteUtils.combineInt(data[readPos++], data[readPos++], data[readPos++], data[readPos++]);
    }

    protected byte[] readBytes(byte[] data, int len) {
        byte[] result = new byte[len];
        System.arraycopy(data, readPos, result, 0, len);
        readPos += len;
        return result;
    }

    protected abstract void parseResponse(byte[] data, int offset, int count);

    public byte[] decryptBody(byte[] key) {
        if (isEncrypt() && key != null) {
            try {
                body = CipherUtil.decryptData(key, body);
            } catch (Exception ex) {
                Logger.error("hahah", "id " + msgId);
            }
        }
        return body;
    }

    public void setBody(byte[] data) {
        body = data;
    }

    public BaseRequest getRequest() {
        return request;
    }

    public void setRequest(BaseRequest reqPacket) {
        request = reqPacket;
    }
}
