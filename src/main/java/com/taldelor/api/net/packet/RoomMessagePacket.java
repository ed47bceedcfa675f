package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.type.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A room message pushed to the room's other members.
 */
public class RoomMessagePacket extends Packet
{
	private long roomId;
	private String sender;
	private MessageType type;
	private long time;
	private long recordId;
	private byte[] data;
	
	public final void setMessage(long roomId, String sender, MessageType type, long time, long recordId, byte[] data)
	{
		this.roomId = roomId;
		this.sender = sender;
		this.type = type;
		this.time = time;
		this.recordId = recordId;
		this.data = data;
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	public final String getSender()
	{
		return sender;
	}
	
	public final MessageType getType()
	{
		return type;
	}
	
	public final long getTime()
	{
		return time;
	}
	
	public final long getRecordId()
	{
		return recordId;
	}
	
	public final byte[] getData()
	{
		return data;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeLong(roomId);
		writeString(out, sender);
		out.writeByte(type.ordinal());
		out.writeLong(time);
		out.writeLong(recordId);
		writeBytes(out, data);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		roomId = in.readLong();
		sender = readString(in);
		type = MessageType.values()[in.readUnsignedByte()];
		time = in.readLong();
		recordId = in.readLong();
		data = readBytes(in);
	}
}
