package com.taldelor.api.net.packet;

import com.taldelor.api.net.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Client logout on the main server; not answered.
 */
public class LogoutRequest extends Packet
{
	/**
	 * The body is empty; nothing is written or read beyond what Packet adds.
	 */
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
	}
}
