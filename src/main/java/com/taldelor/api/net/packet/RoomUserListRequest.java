/*
 * Asks for one page of a room's member names, and setPage fills the room id and page index before
 * sending.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One page of a room's user names.
 */
public class RoomUserListRequest extends Packet
{
	private long roomId;
	private byte page;
	
	public final void setPage(long roomId, byte page)
	{
		this.roomId = roomId;
		this.page = page;
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	public final byte getPage()
	{
		return page;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeLong(roomId);
		// page is one signed byte, so only indexes -128..127 fit, and readByte returns it
		// unchanged.
		out.writeByte(page);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		roomId = in.readLong();
		page = in.readByte();
	}
}
