package com.taldelor.api.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame of the chat protocol. On the wire a frame is a 7-byte header (u16 body length,
 * u16 command id, u16 sequence, u8 status, all big-endian) followed by the body the packet
 * class writes. Requests that expect an answer carry a non-zero sequence that the answer
 * repeats; pushes carry sequence 0. Attachment, request, host and port stay local.
 * Status: 0 answered or pushed, 1 handed to the connection, 5 not sent, 304/9999 set by prepare.
 */
public abstract class Packet
{
	public static final int HEADER_LENGTH = 7;
	
	private Object attachment;
	private int status;
	private Packet request;
	private String host;
	private int port;
	private int sequence;
	private int length;
	
	public final Object getAttachment()
	{
		return attachment;
	}
	
	public final void setAttachment(Object attachment)
	{
		this.attachment = attachment;
	}
	
	public final int getStatus()
	{
		return status;
	}
	
	public final void setStatus(int status)
	{
		this.status = status;
	}
	
	/**
	 * The request an answer belongs to, paired by sequence when the answer arrives.
	 */
	public final Packet getRequest()
	{
		return request;
	}
	
	public final void setRequest(Packet request)
	{
		this.request = request;
	}
	
	/**
	 * A packet with a host goes to that voice server instead of the main server.
	 */
	public final String getHost()
	{
		return host;
	}
	
	public final void setHost(String host)
	{
		this.host = host;
	}
	
	public final int getPort()
	{
		return port;
	}
	
	public final void setPort(int port)
	{
		this.port = port;
	}
	
	public final int getSequence()
	{
		return sequence;
	}
	
	public final void setSequence(int sequence)
	{
		this.sequence = sequence;
	}
	
	/**
	 * Body length in bytes, known once the packet was encoded or decoded.
	 */
	public final int getLength()
	{
		return length;
	}
	
	public final CommandType getCommandType()
	{
		return CommandType.of(getClass());
	}
	
	protected void writeBody(DataOutputStream out) throws IOException
	{
	}
	
	protected void readBody(DataInputStream in) throws IOException
	{
	}
	
	/**
	 * The whole frame: header and body.
	 */
	public final byte[] encode() throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeBody(new DataOutputStream(body));
		if (body.size() > 0xffff)
			throw new IOException("packet too long: " + body.size());
		length = body.size();
		
		ByteArrayOutputStream frame = new ByteArrayOutputStream(HEADER_LENGTH + length);
		DataOutputStream out = new DataOutputStream(frame);
		out.writeShort(length);
		out.writeShort(getCommandType().getId());
		out.writeShort(sequence);
		out.writeByte(status);
		body.writeTo(out);
		return frame.toByteArray();
	}
	
	/**
	 * Reads one frame. Returns null for a frame of an unknown command or with a body that does
	 * not decode; the frame is consumed either way.
	 */
	public static Packet read(DataInputStream in) throws IOException
	{
		int length = in.readUnsignedShort();
		int id = in.readUnsignedShort();
		int sequence = in.readUnsignedShort();
		int status = in.readUnsignedByte();
		byte[] body = new byte[length];
		in.readFully(body);
		
		CommandType type = CommandType.forId(id);
		if (type == null)
			return null;
		Packet p = type.newRequest();
		p.sequence = sequence;
		p.status = status;
		p.length = length;
		try
		{
			p.readBody(new DataInputStream(new ByteArrayInputStream(body)));
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
		return p;
	}
	
	protected static void writeString(DataOutputStream out, String s) throws IOException
	{
		writeBytes(out, s == null ? new byte[0] : s.getBytes("UTF-8"));
	}
	
	protected static String readString(DataInputStream in) throws IOException
	{
		return new String(readBytes(in), "UTF-8");
	}
	
	protected static void writeBytes(DataOutputStream out, byte[] data) throws IOException
	{
		if (data == null)
			data = new byte[0];
		out.writeShort(data.length);
		out.write(data);
	}
	
	protected static byte[] readBytes(DataInputStream in) throws IOException
	{
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[seq=" + sequence + ", status=" + status + ", length=" + length + "]";
	}
}
