package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.type.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to one user.
 */
public class SendUserMessageRequest extends Packet
{
	private String user;
	private MessageType type;
	private byte[] data;
	
	public final void setContent(String user, MessageType type, byte[] data)
	{
		this.user = user;
		this.type = type;
		this.data = data;
	}
	
	public final String getUser()
	{
		return user;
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
		writeString(out, user);
		out.writeByte(type.ordinal());
		writeBytes(out, data);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		user = readString(in);
		type = MessageType.values()[in.readUnsignedByte()];
		data = readBytes(in);
	}
}
