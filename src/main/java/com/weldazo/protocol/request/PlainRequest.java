package com.weldazo.protocol.request;

import com.weldazo.a.a.packet.Packet;

public class PlainRequest extends BaseRequest {
    @Override
    public Packet copy() {
        return super.copy();
    }
}
