package com.weldazo.protocol.request;

public class AddressRequest extends BaseRequest {
    public AddressRequest buildAddress(byte[] originAdd) {
        startPacket();
        received = true;
        int len = 0;
        int addrLen = originAdd.length;
        len += writeByte((byte) (addrLen & 0xFF));
        len += writeBytes(originAdd, 0, originAdd.length);
        finishPacket(len);
        return this;
    }
}
