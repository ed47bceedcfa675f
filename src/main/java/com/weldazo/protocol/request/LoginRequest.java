/*
 * Builds the login packet from raw protocol-version bytes, a login-type byte, then account,
 * password, uuid and app version as length-prefixed strings. Because isEncrypt returns false,
 * startPacket writes flag 0 and finishPacket adds no padding, and applyKey does nothing, so the
 * body goes out unencrypted.
 */
package com.weldazo.protocol.request;

import com.weldazo.app.packet.Packet;

public class LoginRequest extends BaseRequest {

    public LoginRequest buildLogin(byte[] protocolVer, int loginType, String account, String pwd, String uuid, String appVer) {
        startPacket();
        replyExpected = true;
        int len = 0;
        len += writeBytes(protocolVer, 0, protocolVer.length);
        len += writeByte((byte) loginType);
        len += writeString(account);
        len += writeString(pwd);
        len += writeString(uuid);
        len += writeString(appVer);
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
