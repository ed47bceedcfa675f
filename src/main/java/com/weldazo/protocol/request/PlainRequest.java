package com.weldazo.protocol.request;

import com.weldazo.app.packet.Packet;

public class PlainRequest extends BaseRequest {
    @Override
    public Packet copy() {
        return super.copy();
    }
}
