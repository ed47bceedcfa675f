/*
 * Parses a server assignment: a result byte, a 16-byte address text field, a two-byte port, a
 * 4-byte uid, a 32-byte session key, then a one-byte length and that many upgrade URL bytes. That
 * gives 1 + 16 + 2 + 4 + 32 + 1 = 56 fixed bytes before the URL. The getters turn the stored bytes
 * into an address or a string on demand.
 */
package com.weldazo.protocol.response;

import com.weldazo.image.util.StringCodec;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerAddressResponse extends BaseResponse {
    private int result;    //0 success.
    private byte[] ipBytes;
    private int port;
    private long uid;
    private byte[] sessionKey;
    private byte[] upgradeUrlBytes;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        result = readByte(data);
        ipBytes = readBytes(data, 16);
        port = readShort(data);
        uid = readUInt32(data);
        sessionKey = readBytes(data, 32);
        int upgradeURLLen = readByte(data);
        upgradeUrlBytes = readBytes(data, upgradeURLLen);
    }

    public boolean isSuccess() {
        return result == 0;
    }

    /**
     * Decodes the 16 bytes as text and trims them before the lookup, since trim strips characters
     * at or below space, including NUL fill. If the lookup fails, the stack trace is printed and
     * null is returned.
     */
    public InetAddress getServerAddress() {
        InetAddress address = null;
        try {
            String ip = StringCodec.bytesToString(ipBytes);
            address = InetAddress.getByName(ip.trim());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return address;
    }

    public int getPort() {
        return port;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public long getUid() {
        return uid;
    }

    public String getUpgradeUrl() {
        return StringCodec.bytesToString(upgradeUrlBytes);
    }
}
