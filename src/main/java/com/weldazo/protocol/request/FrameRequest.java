/*
 * Builds a frame packet: a 4-byte session id, a frame-count byte, a one-byte data length, then the
 * first dlen bytes of data.
 */
package com.weldazo.protocol.request;

public class FrameRequest extends BaseRequest {
    public FrameRequest buildFrame(long sessionID, int dlen, byte[] data, int frames) {
        startPacket();
        int len = 0;
        len += writeInt32(sessionID);
        len += writeByte((byte) frames);
        len += writeByte((byte) dlen);
        len += writeBytes(data, 0, dlen);
        finishPacket(len);
        return this;
    }
}
