package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.type.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to send: type and payload as the message type lays it out, after the target.
 */
public abstract class SendMessageRequest extends Packet
{
	private MessageType type;
	private byte[] data;
	
	/**
	 * Package-private so only subclasses set it. The array is stored, not copied.
	 */
	final void set(MessageType type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}
	
	public final MessageType getType()
	{
		return type;
	}
	
	public final byte[] getData()
	{
		return data;
	}
	
	/**
	 * Subclasses write their target before calling this, so the type byte always follows the
	 * target.
	 */
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeByte(type.ordinal());
		writeBytes(out, data);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		// An unknown type index throws ArrayIndexOutOfBoundsException.
		type = MessageType.values()[in.readUnsignedByte()];
		data = readBytes(in);
	}
}
