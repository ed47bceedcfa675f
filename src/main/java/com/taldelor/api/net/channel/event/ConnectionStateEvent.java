package com.taldelor.api.net.channel.event;

import com.taldelor.api.net.Packet;

/**
 * A voice server link changed: -1 connected, any other code lost. Host and port name the link.
 */
public class ConnectionStateEvent extends Packet
{
	/**
	 * ChatConnection sends -1 for a newly opened link and 304 when opening or keeping the link
	 * fails.
	 */
	private final int code;
	
	public ConnectionStateEvent(int code)
	{
		this.code = code;
	}
	
	public final int getCode()
	{
		return code;
	}
}
