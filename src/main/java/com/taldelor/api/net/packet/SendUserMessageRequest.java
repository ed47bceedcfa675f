/*
 * Targets one user by name: setContent stores the name and passes the type and payload to
 * SendMessageRequest.set.
 */
package com.taldelor.api.net.packet;

import com.taldelor.api.net.type.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to one user.
 */
public class SendUserMessageRequest extends SendMessageRequest
{
	private String user;
	
	public final void setContent(String user, MessageType type, byte[] data)
	{
		this.user = user;
		set(type, data);
	}
	
	public final String getUser()
	{
		return user;
	}
	
	@Override
	protected void writeBody(DataOutputStream out) throws IOException
	{
		// The user name must come first to match readBody, which reads it before the inherited
		// type and payload.
		writeString(out, user);
		super.writeBody(out);
	}
	
	@Override
	protected void readBody(DataInputStream in) throws IOException
	{
		user = readString(in);
		super.readBody(in);
	}
}
