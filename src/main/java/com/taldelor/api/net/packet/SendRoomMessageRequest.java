package com.taldelor.api.net.packet;

import com.taldelor.api.net.type.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to a room: type and payload as the message type lays it out.
 */
public class SendRoomMessageRequest extends SendMessageRequest
{
	private long roomId;
	
	public final void setContent(long roomId, MessageType type, byte[] data)
	{
		this.roomId = roomId;
		set(type, data);
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	/**
	 * The room id must precede the type and payload on both write and read.
	 */
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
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
