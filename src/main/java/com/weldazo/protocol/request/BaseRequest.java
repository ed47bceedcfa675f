/*
 * Assembles outgoing request packets in a growable byte buffer: a flag byte (1 when isEncrypt() is
 * true, else 0), a two-byte length slot, a two-byte message id, then body fields that subclass
 * builders append. Builders call startPacket, then the write helpers, then finishPacket. encrypt
 * depends on the packet array that finishPacket produces, so it must come after it.
 */
package com.weldazo.protocol.request;

import com.weldazo.app.packet.Packet;
import com.weldazo.image.util.ByteUtils;
import com.weldazo.image.util.CipherUtil;
import com.weldazo.image.util.StringCodec;

import org.apache.http.util.ByteArrayBuffer;

public abstract class BaseRequest extends Packet {
    ByteArrayBuffer buffer;
    byte[] packet;
    private int bodyLength;
    /**
     * Number of zero bytes appended so the body length is a multiple of 8.
     */
    private int padding;

    public void startPacket() {
        buffer = new ByteArrayBuffer(1024);
        buffer.clear();
        if (isEncrypt()) {
            writeHeaderByte((byte) 1);
        } else {
            writeHeaderByte((byte) 0);
        }
        writeLength(0);
        writeId(msgId);
    }

    protected void finishPacket(int len) {
        // The length is measured from the buffer itself, minus the 5 header bytes.
        bodyLength = buffer.length() - 5;
        if (isEncrypt()) {
            // This always adds 1 to 8 bytes: a 13-byte body gets 8 - 5 = 3 to reach 16, and a
            // 16-byte body gets a full 8 to reach 24.
            padding = (8 - bodyLength % 8);
            bodyLength += padding;
            buffer.append(new byte[padding], 0, padding);
        }
        packet = buffer.toByteArray();
        byte[] lengthBytes = ByteUtils.intToBytes(bodyLength);
        // Overwrites the zero placeholder from startPacket with the first two bytes of the
        // converted length, the same bytes writeShort emits.
        packet[1] = lengthBytes[0];
        packet[2] = lengthBytes[1];
    }

    protected void writeId(int id) {
        writeShort(id);
    }

    protected void writeLength(int len) {
        writeShort(len);
    }

    protected void writeHeaderByte(byte flag) {
        writeByte(flag);
    }

    protected int writeInt32(long value) {
        buffer.append(ByteUtils.longToBytes(value), 0, 4);
        return 4;
    }

    protected int writeByte(byte value) {
        buffer.append(value);
        return 1;
    }

    protected int writeString(String str) {
        int len = 0;
        byte[] strs = StringCodec.stringToBytes(str);
        len += writeByte((byte) strs.length);
        len += writeBytes(strs, 0, strs.length);
        return len;
    }

    protected int writeShort(int value) {
        buffer.append(ByteUtils.intToBytes(value), 0, 2);
        return 2;
    }

    protected int writeBytes(byte[] data, int offset, int len) {
        buffer.append(data, offset, len);
        return len;
    }


    @Override
    public Packet copy() {
        return super.copy();
    }

    public byte[] encrypt(byte[] key) {
        try {
            applyKey(key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Packet encryption failed", e);
        }
        return packet;
    }

    @Override
    protected void applyKey(byte[] key) throws Exception {
        if (isEncrypt()) {
            // Only the bytes after the 5-byte header go to the cipher, along with the padding
            // count; its output overwrites them in place, so the header stays plain.
            byte[] newData = CipherUtil.encryptData(key, packet, 5, padding);
            System.arraycopy(newData, 0, packet, 5, newData.length);
        }
    }
}
