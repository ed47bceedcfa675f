package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Live voice of a talk, relayed by the voice server: the id it is relayed by (channel or room),
 * the talk's session id and the voice bytes.
 */
public abstract class VoiceDataPacket extends Packet
{
	private long id;
	private long sessionId;
	private byte[] data;
	
	/**
	 * Keeps the caller's array, not a copy, so changing it before writing changes what is sent.
	 */
	public final void setVoice(long id, long sessionId, byte[] data)
	{
		this.id = id;
		this.sessionId = sessionId;
		this.data = data;
	}
	
	final long getId()
	{
		return id;
	}
	
	public final long getSessionId()
	{
		return sessionId;
	}
	
	public final byte[] getData()
	{
		return data;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeLong(id);
		out.writeLong(sessionId);
		writeBytes(out, data);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		// Fields are read in the order writeBody writes them: id, session id, then the bytes.
		id = in.readLong();
		sessionId = in.readLong();
		data = readBytes(in);
	}
}
