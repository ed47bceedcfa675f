/*
 * Carries the login outcome: setResult fills the code, user id and session id, and the fixed
 * 20-byte body is written and read in that same order.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to the login: the code (0 logged in), the user id and the session id.
 */
public class LoginResponse extends Packet
{
	private int code;
	private long userId;
	private long sessionId;
	
	public final void setResult(int code, long userId, long sessionId)
	{
		this.code = code;
		this.userId = userId;
		this.sessionId = sessionId;
	}
	
	public final int getCode()
	{
		return code;
	}
	
	public final long getUserId()
	{
		return userId;
	}
	
	public final long getSessionId()
	{
		return sessionId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		// Both ids are written whatever the code is, so a reader should test getCode before
		// trusting them.
		out.writeInt(code);
		out.writeLong(userId);
		out.writeLong(sessionId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		code = in.readInt();
		userId = in.readLong();
		sessionId = in.readLong();
	}
}
