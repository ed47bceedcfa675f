package com.taldelor.api.net.command;

import com.taldelor.api.net.json.JsonResponse;

import org.json.JSONException;

/**
 * Looks up the address of the main chat server: "GetChatServer" answers status 200 with host
 * and port. Posted without a future; the host stays null when the lookup failed.
 */
public final class ChatServerCommand extends JsonCommand
{
	private String host;
	private int port;
	
	public ChatServerCommand(String appKey)
	{
		super("GetChatServer");
		addParam("AppKey", appKey);
	}
	
	@Override
	final void onReply(JsonResponse res, int code)
	{
		if (res != null)
		{
			try
			{
				// The port is read first. If the host is missing, the exception leaves host null,
				// which the caller treats as a failed lookup.
				port = res.getInt("port");
				host = res.getString("host");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public final String getHost()
	{
		return host;
	}
	
	public final int getPort()
	{
		return port;
	}
}
