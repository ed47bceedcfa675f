/*
 * Holds three fixed-width fields that setResult fills before sending and readBody fills on
 * receipt, and writeBody and readBody must list them in the same order.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answer to EnterRoomRequest: the code, the room and the newest record id of its messages.
 */
public class EnterRoomResponse extends Packet
{
	private int code;
	private long roomId;
	private long recordId;
	
	public final void setResult(int code, long roomId, long recordId)
	{
		this.code = code;
		this.roomId = roomId;
		this.recordId = recordId;
	}
	
	public final int getCode()
	{
		return code;
	}
	
	public final long getRoomId()
	{
		return roomId;
	}
	
	public final long getRecordId()
	{
		return recordId;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		// The body is always 20 bytes: a 4-byte int followed by two 8-byte longs, in big-endian
		// order as DataOutputStream writes them.
		out.writeInt(code);
		out.writeLong(roomId);
		out.writeLong(recordId);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		code = in.readInt();
		roomId = in.readLong();
		recordId = in.readLong();
	}
}
