/*
 * Enter, leave and grab-mic requests inherit this class unchanged, so their whole body is the
 * 8-byte room id given to setRoomId.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A request about one room: the body is the room id.
 */
public abstract class RoomRequest extends Packet
{
	private long roomId;
	
	public final void setRoomId(long roomId)
	{
		this.roomId = roomId;
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeLong(roomId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		roomId = in.readLong();
	}
}
