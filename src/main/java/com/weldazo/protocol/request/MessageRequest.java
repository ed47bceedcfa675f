/*
 * Builds a message packet from a 4-byte session id, a type byte, a two-byte payload length and the
 * payload, and marks a reply as expected.
 */
package com.weldazo.protocol.request;

public class MessageRequest extends BaseRequest {
    public MessageRequest buildMessage(long sessionID, int messageType, byte[] data) {
        startPacket();
        replyExpected = true;
        int len = 0;
        len += writeInt32(sessionID);
        len += writeByte((byte) messageType);
        len += writeShort(data.length);
        len += writeBytes(data, 0, data.length);
        finishPacket(len);
        return this;
    }
}
