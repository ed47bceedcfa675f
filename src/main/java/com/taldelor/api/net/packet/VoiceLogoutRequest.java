/*
 * Carries only a channel id, written and read as one big-endian long, so the body is always 8
 * bytes.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Leave a voice channel; not answered.
 */
public class VoiceLogoutRequest extends Packet
{
	private long channelId;
	
	public final void setChannelId(long channelId)
	{
		this.channelId = channelId;
	}
	
	public final long getChannelId()
	{
		return channelId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeLong(channelId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		channelId = in.readLong();
	}
}
