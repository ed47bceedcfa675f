/*
 * Carries a room id and a session id as a fixed 16-byte body. setVoiceEnd fills both fields,
 * writeBody sends them as two big-endian longs, and readBody reads them back in the same order.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The talk with the given session id ended.
 */
public class VoiceEndPacket extends Packet
{
	private long roomId;
	private long sessionId;
	
	/**
	 * Sets both fields before sending and checks neither.
	 */
	public final void setVoiceEnd(long roomId, long sessionId)
	{
		this.roomId = roomId;
		this.sessionId = sessionId;
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	public final long getSessionId()
	{
		return sessionId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeLong(roomId);
		out.writeLong(sessionId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		roomId = in.readLong();
		sessionId = in.readLong();
	}
}
