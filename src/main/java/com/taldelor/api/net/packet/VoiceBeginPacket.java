/*
 * Announces that a room member began talking: setVoiceBegin fills the room id, speaker name and
 * session id, which are written and read in that order.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A member of the room started talking under the given session id.
 */
public class VoiceBeginPacket extends Packet
{
	private long roomId;
	private String speaker;
	private long sessionId;
	
	public final void setVoiceBegin(long roomId, String speaker, long sessionId)
	{
		this.roomId = roomId;
		this.speaker = speaker;
		this.sessionId = sessionId;
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	public final String getSpeaker()
	{
		return speaker;
	}
	
	public final long getSessionId()
	{
		return sessionId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeLong(roomId);
		writeString(out, speaker);
		// sessionId follows the variable-length speaker name, so it is read only after the name
		// has been consumed, and both methods must keep this order.
		out.writeLong(sessionId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		roomId = in.readLong();
		speaker = readString(in);
		sessionId = in.readLong();
	}
}
