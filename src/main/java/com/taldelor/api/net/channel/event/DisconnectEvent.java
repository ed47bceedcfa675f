package com.taldelor.api.net.channel.event;

import com.taldelor.api.net.Packet;

/**
 * Delivered once when the connection is gone: 0 after close(), else the loss code.
 */
public class DisconnectEvent extends Packet
{
	/**
	 * ChatConnection passes 304 here when the main link broke.
	 */
	private final int code;
	
	public DisconnectEvent(int code)
	{
		this.code = code;
	}
	
	public final int getCode()
	{
		return code;
	}
}
