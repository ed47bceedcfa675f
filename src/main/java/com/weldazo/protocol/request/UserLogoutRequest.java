/*
 * A request type with no builder of its own; copy just calls BaseRequest's copy.
 */
package com.weldazo.protocol.request;

import com.weldazo.app.packet.Packet;

public class UserLogoutRequest extends BaseRequest {
    @Override
    public Packet copy() {
        return super.copy();
    }
}
