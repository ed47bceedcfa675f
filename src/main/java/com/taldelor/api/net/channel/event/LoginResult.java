package com.taldelor.api.net.channel.event;

import com.taldelor.api.net.Packet;

/**
 * The login outcome: the server's code, 0 when logged in, 304 when the server could not be reached.
 */
public class LoginResult extends Packet
{
	/**
	 * Any value other than 0 and 304 is taken from the server's login answer.
	 */
	private final int code;
	
	public LoginResult(int code)
	{
		this.code = code;
	}
	
	public final int getCode()
	{
		return code;
	}
}
