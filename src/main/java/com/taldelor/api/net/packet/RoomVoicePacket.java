package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Live voice of a talk, relayed by room id.
 */
public class RoomVoicePacket extends Packet
{
	private long roomId;
	private long sessionId;
	private byte[] data;
	
	public final void setVoice(long roomId, long sessionId, byte[] data)
	{
		this.roomId = roomId;
		this.sessionId = sessionId;
		this.data = data;
	}
	
	public final long getRoomId()
	{
		return roomId;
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
		out.writeLong(roomId);
		out.writeLong(sessionId);
		writeBytes(out, data);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		roomId = in.readLong();
		sessionId = in.readLong();
		data = readBytes(in);
	}
}
