package com.taldelor.api.net.packet;

/**
 * Live voice of a talk, relayed by room id.
 */
public class RoomVoicePacket extends VoiceDataPacket
{
	/**
	 * The room id is the shared VoiceDataPacket id; ChannelVoicePacket reads the same field.
	 */
	public final long getRoomId()
	{
		return getId();
	}
}
