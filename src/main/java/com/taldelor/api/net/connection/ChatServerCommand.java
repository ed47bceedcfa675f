package com.taldelor.api.net.connection;

import com.taldelor.api.net.command.BaseCommand;
import com.taldelor.api.net.json.JsonResponse;
import com.taldelor.api.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Looks up the address of the main chat server: "GetChatServer" answers status 200 with host
 * and port. Posted without a future; the host stays null when the lookup failed.
 */
final class ChatServerCommand extends BaseCommand
{
	private String host;
	private int port;
	
	ChatServerCommand(String appKey)
	{
		super("GetChatServer");
		addParam("AppKey", appKey);
	}
	
	@Override
	public final boolean handleStream(InputStream stream, long length)
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = stream.read(buffer)) != -1)
			{
				bout.write(buffer, 0, n);
			}
			JsonResponse res = new JsonResponse(StringUtil.getString(encrypt(bout.toByteArray())));
			if (res.getInt("status") == 200)
			{
				port = res.getInt("port");
				host = res.getString("host");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
		return true;
	}
	
	final String getHost()
	{
		return host;
	}
	
	final int getPort()
	{
		return port;
	}
}
