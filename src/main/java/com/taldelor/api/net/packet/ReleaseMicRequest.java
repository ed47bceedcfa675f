/*
 * Returns the microphone by naming the room and the talk id received in GrabMicResponse, and
 * setVoiceEnd fills both before sending.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Give the room's microphone back; requestId is the id of the granted talk.
 */
public class ReleaseMicRequest extends Packet
{
	private long roomId;
	private long requestId;
	
	public final void setVoiceEnd(long roomId, long requestId)
	{
		this.roomId = roomId;
		this.requestId = requestId;
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	public final long getRequestId()
	{
		return requestId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		// The body is a fixed 16 bytes, the room id then the talk id, read back in the same order.
		out.writeLong(roomId);
		out.writeLong(requestId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		roomId = in.readLong();
		requestId = in.readLong();
	}
}
