package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to a sent message: the code and the record id the message was stored under.
 */
public abstract class SendMessageResponse extends Packet
{
	private int code;
	/**
	 * The record id the server stored the message under.
	 */
	private long recordId;
	
	public final void setResult(int code, long recordId)
	{
		this.code = code;
		this.recordId = recordId;
	}
	
	public final int getCode()
	{
		return code;
	}
	
	public final long getRecordId()
	{
		return recordId;
	}
	
	/**
	 * The body is always 12 bytes: the 4-byte code, then the 8-byte record id.
	 */
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeInt(code);
		out.writeLong(recordId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		code = in.readInt();
		recordId = in.readLong();
	}
}
