/*
 * Base for pushed messages. Subclasses fill the shared fields through the package-private set
 * method, and a subclass with a target, such as RoomMessagePacket, writes that target before
 * calling super.writeBody, which then emits sender, type, time, record id and payload.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.type.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A pushed message: sender, type, time, record id and the payload as the message type lays it out.
 */
public abstract class MessagePacket extends Packet
{
	private String sender;
	private MessageType type;
	private long time;
	private long recordId;
	private byte[] data;
	
	final void set(String sender, MessageType type, long time, long recordId, byte[] data)
	{
		this.sender = sender;
		this.type = type;
		this.time = time;
		this.recordId = recordId;
		this.data = data;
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
		writeString(out, sender);
		// The type goes out as its enum ordinal in one byte, and readBody maps it back through
		// values(). Reordering or inserting MessageType constants changes what each byte means,
		// and a byte past the last ordinal throws ArrayIndexOutOfBoundsException on read.
		out.writeByte(type.ordinal());
		out.writeLong(time);
		out.writeLong(recordId);
		writeBytes(out, data);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		sender = readString(in);
		type = MessageType.values()[in.readUnsignedByte()];
		time = in.readLong();
		recordId = in.readLong();
		data = readBytes(in);
	}
}
