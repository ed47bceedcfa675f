/*
 * Builds a packet that expects a reply and carries a tag: one byte holding the low 8 bits of the
 * tag's length, then the tag's bytes.
 */
package com.weldazo.protocol.request;

public class CustomerServiceRequest extends BaseRequest {
    public CustomerServiceRequest buildCustomerService(byte[] originTag) {
        startPacket();
        replyExpected = true;
        int len = 0;
        int tagLen = originTag.length;
        len += writeByte((byte) (tagLen & 0xFF));
        len += writeBytes(originTag, 0, originTag.length);
        finishPacket(len);
        return this;
    }
}
