/*
 * Builds the register packet from raw version bytes, a length-prefixed terminal name, the raw key
 * bytes and a 4-byte user id. isEncrypt returns false and applyKey does nothing, so it is neither
 * padded nor encrypted.
 */
package com.weldazo.protocol.request;

import com.weldazo.app.packet.Packet;

public class RegisterRequest extends BaseRequest {

    public RegisterRequest buildRegister(byte[] version, String terminalName, byte[] key, long userID) {
        startPacket();
        replyExpected = true;
        int len = 0;
        len += writeBytes(version, 0, version.length);
        len += writeString(terminalName);
        len += writeBytes(key, 0, key.length);
        len += writeInt32(userID);
        finishPacket(len);
        return this;
    }

    @Override
    public Packet copy() {
        return super.copy();
    }

    @Override
    protected void applyKey(byte[] key) throws Exception {
    }

    @Override
    public boolean isEncrypt() {
        return false;
    }
}
