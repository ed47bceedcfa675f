/*
 * Carries one int result code as a 4-byte body: setResult fills it before writeBody, and readBody
 * restores it on the receiving side.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to VoiceLoginRequest.
 */
public class VoiceLoginResponse extends Packet
{
	private int code;
	
	public final void setResult(int code)
	{
		this.code = code;
	}
	
	public final int getCode()
	{
		return code;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeInt(code);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		code = in.readInt();
	}
}
