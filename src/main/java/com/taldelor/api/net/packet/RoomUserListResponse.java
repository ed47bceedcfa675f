/*
 * Returns a result code and one page of user names, with the code followed by a count-prefixed
 * list of strings.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to RoomUserListRequest: the code and the page of user names.
 */
public class RoomUserListResponse extends Packet
{
	private int code;
	private String[] users;
	
	public final void setResult(int code, String[] users)
	{
		this.code = code;
		this.users = users;
	}
	
	public final int getCode()
	{
		return code;
	}
	
	public final String[] getUsers()
	{
		return users;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeInt(code);
		// The count is written as a short and read back unsigned, so a page holds at most 65535
		// names. users must be non-null here even when the code reports a failure.
		out.writeShort(users.length);
		for (String s : users)
			writeString(out, s);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		code = in.readInt();
		users = new String[in.readUnsignedShort()];
		for (int i = 0; i < users.length; i++)
			users[i] = readString(in);
	}
}
