package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Live voice of a talk, relayed by the voice server to a channel's members.
 */
public class ChannelVoicePacket extends Packet
{
	private long channelId;
	private long sessionId;
	private byte[] data;
	
	public final void setVoice(long channelId, long sessionId, byte[] data)
	{
		this.channelId = channelId;
		this.sessionId = sessionId;
		this.data = data;
	}
	
	public final long getChannelId()
	{
		return channelId;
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
		out.writeLong(channelId);
		out.writeLong(sessionId);
		writeBytes(out, data);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		channelId = in.readLong();
		sessionId = in.readLong();
		data = readBytes(in);
	}
}
