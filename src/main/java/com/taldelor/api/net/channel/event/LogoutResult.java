package com.taldelor.api.net.channel.event;

import com.taldelor.api.net.Packet;

/**
 * Delivered when the connection was closed on request.
 */
public class LogoutResult extends Packet
{
	/**
	 * ChatConnection always sends 0, even when the logout frame could not be written.
	 */
	private final int code;
	
	public LogoutResult(int code)
	{
		this.code = code;
	}
	
	public final int getCode()
	{
		return code;
	}
}
