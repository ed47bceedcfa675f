/*
 * Base for commands whose reply is a JSON object. It reads the whole reply, turns its status into
 * the command's result code, and hands both to the subclass's onReply.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.net.json.JsonResponse;
import com.taldelor.api.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an encrypted JSON reply as GetKeywordCommand does and maps its status: 200→0, 310→700,
 * 300→301, 500→800, anything else→9999; a failed request gives 304. The reply is null unless the
 * code is 0.
 */
abstract class JsonCommand extends BaseCommand
{
	JsonCommand(String name)
	{
		super(name);
	}
	
	abstract void onReply(JsonResponse res, int code);
	
	@Override
	public final boolean handleStream(InputStream stream, long length)
	{
		JsonResponse res = null;
		int code;
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reads to the end of the stream and ignores the length argument, so an unknown length
			// of -1 works the same way.
			while ((n = stream.read(buffer)) != -1)
			{
				bout.write(buffer, 0, n);
			}
			res = new JsonResponse(StringUtil.getString(encrypt(bout.toByteArray())));
			int status = res.getInt("status");
			if (status == 200)
				code = 0;
			else if (status == 310)
				code = 700;
			else if (status == 300)
				code = 301;
			else if (status == 500)
				code = 800;
			else
				code = 9999;
		}
		catch (Exception e)
		{
			// A read or JSON error, including a missing status field, gives 9999.
			e.printStackTrace();
			code = 9999;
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
		try
		{
			// Runs after the stream is closed; an exception from onReply is printed, and the
			// method still returns true.
			onReply(code == 0 ? res : null, code);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public void onError(int code)
	{
		onReply(null, 304);
	}
}
