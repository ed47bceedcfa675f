/*
 * Carries a typed notice as two variable-length arrays whose meaning depends on the type.
 * setNotice fills them, and the body is a type byte, then a count-prefixed list of strings, then a
 * count-prefixed list of longs.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.type.NoticeType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A notice: its type, texts and numbers (gag: {user}, {0 gag / else ungag, room id or 0, duration}).
 */
public class NoticePacket extends Packet
{
	private NoticeType type;
	private String[] texts;
	private long[] numbers;
	
	public final void setNotice(NoticeType type, String[] texts, long[] numbers)
	{
		this.type = type;
		this.texts = texts;
		this.numbers = numbers;
	}
	
	public final NoticeType getType()
	{
		return type;
	}
	
	public final String[] getTexts()
	{
		return texts;
	}
	
	public final long[] getNumbers()
	{
		return numbers;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		out.writeByte(type.ordinal());
		// Counts are written as 16-bit shorts and read back unsigned, so each array must hold at
		// most 65535 entries for the read side to match. A null array throws NullPointerException
		// here.
		out.writeShort(texts.length);
		for (String s : texts)
			writeString(out, s);
		out.writeShort(numbers.length);
		for (long n : numbers)
			out.writeLong(n);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		type = NoticeType.values()[in.readUnsignedByte()];
		texts = new String[in.readUnsignedShort()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = readString(in);
		numbers = new long[in.readUnsignedShort()];
		for (int i = 0; i < numbers.length; i++)
			numbers[i] = in.readLong();
	}
}
