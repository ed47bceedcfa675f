/*
 * Event whose source is a BaseResponse; getSource goes through getPacket, which casts the stored
 * source back to that type.
 */
package com.weldazo.app.packet;

import java.util.EventObject;

import com.weldazo.protocol.response.BaseResponse;

public class PacketEvent extends EventObject {

	@Override
	public Object getSource() {
		return getPacket();
	}

	public PacketEvent(BaseResponse packet) {
		super(packet);
	}

	public BaseResponse getPacket() {
		return (BaseResponse) super.getSource();
	}
}
