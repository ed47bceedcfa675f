/*
 * Adds a room id to a pushed message: setMessage stores the id and passes the rest to
 * MessagePacket.set.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.type.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A room message pushed to the room's other members.
 */
public class RoomMessagePacket extends MessagePacket
{
	private long roomId;
	
	public final void setMessage(long roomId, String sender, MessageType type, long time, long recordId, byte[] data)
	{
		this.roomId = roomId;
		set(sender, type, time, recordId, data);
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		// The room id must come before the inherited fields, because readBody reads it first and
		// then calls MessagePacket.readBody.
		out.writeLong(roomId);
		super.writeBody(out);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		roomId = in.readLong();
		super.readBody(in);
	}
}
