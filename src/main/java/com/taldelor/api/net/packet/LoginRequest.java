/*
 * Collects the client's identity in setLoginInfo and serializes it as four strings, a byte and an
 * int. writeBody and readBody share one field order, so changing either side alone misreads every
 * field after the change.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Client login on the main server.
 */
public class LoginRequest extends Packet
{
	private String appKey;
	private String packageName;
	private byte platform;
	private String user;
	private String version;
	private int clientVersion;
	
	public final void setLoginInfo(String appKey, String packageName, byte platform, String user, String version, int clientVersion)
	{
		this.appKey = appKey;
		this.packageName = packageName;
		this.platform = platform;
		this.user = user;
		this.version = version;
		this.clientVersion = clientVersion;
	}
	
	public final String getAppKey()
	{
		return appKey;
	}
	
	public final String getUser()
	{
		return user;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		// Strings go through the Packet helpers writeString and readString, so their wire encoding
		// is whatever those helpers define.
		writeString(out, appKey);
		writeString(out, packageName);
		// platform is one signed byte, and readByte returns it unchanged, so any byte value
		// round-trips.
		out.writeByte(platform);
		writeString(out, user);
		writeString(out, version);
		out.writeInt(clientVersion);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		appKey = readString(in);
		packageName = readString(in);
		platform = in.readByte();
		user = readString(in);
		version = readString(in);
		clientVersion = in.readInt();
	}
}
