package com.taldelor.api.net.packet;

/**
 * Live voice of a talk, relayed by the voice server to a channel's members.
 */
public class ChannelVoicePacket extends VoiceDataPacket
{
	/**
	 * The channel id is the shared VoiceDataPacket id; RoomVoicePacket reads the same field.
	 */
	public final long getChannelId()
	{
		return getId();
	}
}
