/*
 * Tells the client where to connect for voice on a target. setServerInfo fills all six fields, and
 * the body lists them in one fixed order that writeBody and readBody share.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Names the voice server of a target (a room): host, port, login key and channel.
 */
public class ServerInfoPacket extends Packet
{
	private int targetType;
	private long targetId;
	private String serverHost;
	private int serverPort;
	private byte[] key;
	private long channelId;
	
	public final void setServerInfo(int targetType, long targetId, String serverHost, int serverPort, byte[] key, long channelId)
	{
		this.targetType = targetType;
		this.targetId = targetId;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.key = key;
		this.channelId = channelId;
	}
	
	public final int getTargetType()
	{
		return targetType;
	}
	
	public final long getTargetId()
	{
		return targetId;
	}
	
	public final String getServerHost()
	{
		return serverHost;
	}
	
	public final int getServerPort()
	{
		return serverPort;
	}
	
	public final byte[] getKey()
	{
		return key;
	}
	
	public final long getChannelId()
	{
		return channelId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeInt(targetType);
		out.writeLong(targetId);
		writeString(out, serverHost);
		out.writeInt(serverPort);
		// The key goes through the Packet byte-array helpers, so its length is taken from the
		// stream. The field holds the same array that was passed to setServerInfo or returned by
		// readBytes.
		writeBytes(out, key);
		// channelId follows the variable-length key, so it can be read only after the key has been
		// fully consumed.
		out.writeLong(channelId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		targetType = in.readInt();
		targetId = in.readLong();
		serverHost = readString(in);
		serverPort = in.readInt();
		key = readBytes(in);
		channelId = in.readLong();
	}
}
