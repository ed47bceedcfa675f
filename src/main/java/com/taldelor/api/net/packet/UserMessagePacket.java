package com.taldelor.api.net.packet;

import com.taldelor.api.net.type.MessageType;

/**
 * A message pushed to the user it was sent to.
 */
public class UserMessagePacket extends MessagePacket
{
	/**
	 * This type has no target field; the body is only the shared MessagePacket fields.
	 */
	public final void setMessage(String sender, MessageType type, long time, long recordId, byte[] data)
	{
		set(sender, type, time, recordId, data);
	}
}
