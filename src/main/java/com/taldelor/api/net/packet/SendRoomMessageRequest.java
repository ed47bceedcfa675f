package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.type.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to a room: type and payload as the message type lays it out.
 */
public class SendRoomMessageRequest extends Packet
{
	private long roomId;
	private MessageType type;
	private byte[] data;
	
	public final void setContent(long roomId, MessageType type, byte[] data)
	{
		this.roomId = roomId;
		this.type = type;
		this.data = data;
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	public final MessageType getType()
	{
		return type;
	}
	
	public final byte[] getData()
	{
		return data;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeLong(roomId);
		out.writeByte(type.ordinal());
		writeBytes(out, data);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		roomId = in.readLong();
		type = MessageType.values()[in.readUnsignedByte()];
		data = readBytes(in);
	}
}
