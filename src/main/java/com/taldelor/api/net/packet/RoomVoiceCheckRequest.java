package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One chunk of live voice for a voice channel: the talk id, its length in 20 ms units and the audio.
 */
public class RoomVoiceCheckRequest extends Packet
{
	private long channelId;
	private long requestId;
	/**
	 * Measured in 20 ms units; for example, 50 means one second of audio.
	 */
	private int duration;
	private byte[] data;
	
	public final long getChannelId()
	{
		return channelId;
	}
	
	public final long getRequestId()
	{
		return requestId;
	}
	
	public final int getDuration()
	{
		return duration;
	}
	
	public final byte[] getData()
	{
		return data;
	}
	
	/**
	 * Copies the slice, the caller's buffer is reused.
	 */
	public final void setVoice(long channelId, long requestId, int duration, byte[] voice, int offset, int length)
	{
		this.channelId = channelId;
		this.requestId = requestId;
		this.duration = duration;
		// A negative length throws NegativeArraySizeException here. A slice running past the end
		// of voice throws IndexOutOfBoundsException from arraycopy.
		this.data = new byte[length];
		System.arraycopy(voice, offset, this.data, 0, length);
	}
	
	/**
	 * Field order is the wire format: channel id, talk id, duration, then the audio bytes.
	 */
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeLong(channelId);
		out.writeLong(requestId);
		out.writeInt(duration);
		writeBytes(out, data);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		channelId = in.readLong();
		requestId = in.readLong();
		duration = in.readInt();
		data = readBytes(in);
	}
}
