/*
 * Shared base for answers that need only a result code and a room id, used unchanged by
 * LeaveRoomResponse and ReleaseMicResponse.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An answer about one room: the code and the room id.
 */
public abstract class RoomResponse extends Packet
{
	private int code;
	private long roomId;
	
	public final void setResult(int code, long roomId)
	{
		this.code = code;
		this.roomId = roomId;
	}
	
	public final int getCode()
	{
		return code;
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		// The body is a fixed 12 bytes, the int code then the long room id, read in the same
		// order.
		out.writeInt(code);
		out.writeLong(roomId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		code = in.readInt();
		roomId = in.readLong();
	}
}
