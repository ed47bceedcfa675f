/*
 * Pairs a result code with the talk id, and that id is the one a later ReleaseMicRequest sends
 * back as its requestId.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to GrabMicRequest: the code and the id of the granted talk.
 */
public class GrabMicResponse extends Packet
{
	private int code;
	private long requestId;
	
	public final void setResult(int code, long requestId)
	{
		this.code = code;
		this.requestId = requestId;
	}
	
	public final int getCode()
	{
		return code;
	}
	
	public final long getRequestId()
	{
		return requestId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		// The body is a fixed 12 bytes, the int code then the long id, and readBody reads them in
		// the same order.
		out.writeInt(code);
		out.writeLong(requestId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		code = in.readInt();
		requestId = in.readLong();
	}
}
