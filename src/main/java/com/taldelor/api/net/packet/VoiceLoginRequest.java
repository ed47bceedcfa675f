/*
 * Holds the voice login fields and moves them on and off the wire in one fixed order: int version,
 * user, app key, key bytes, channel id, session id. writeBody and readBody must keep that order in
 * step, because the stream carries no field tags.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Log in to a room's voice server with the key and channel of its ServerInfoPacket.
 */
public class VoiceLoginRequest extends Packet
{
	private int clientVersion;
	private String user;
	private String appKey;
	private byte[] key;
	private long channelId;
	private long sessionId;
	
	/**
	 * The key array is stored by reference, so later changes to the caller's array show in the
	 * packet.
	 */
	public final void setLoginInfo(int clientVersion, String user, String appKey, byte[] key, long channelId, long sessionId)
	{
		this.clientVersion = clientVersion;
		this.user = user;
		this.appKey = appKey;
		this.key = key;
		this.channelId = channelId;
		this.sessionId = sessionId;
	}
	
	public final String getUser()
	{
		return user;
	}
	
	public final byte[] getKey()
	{
		return key;
	}
	
	public final long getChannelId()
	{
		return channelId;
	}
	
	public final long getSessionId()
	{
		return sessionId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeInt(clientVersion);
		// String and byte-array fields use the Packet base class's own encodings, not raw
		// DataOutputStream calls.
		writeString(out, user);
		writeString(out, appKey);
		writeBytes(out, key);
		out.writeLong(channelId);
		out.writeLong(sessionId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		clientVersion = in.readInt();
		user = readString(in);
		appKey = readString(in);
		key = readBytes(in);
		channelId = in.readLong();
		sessionId = in.readLong();
	}
}
