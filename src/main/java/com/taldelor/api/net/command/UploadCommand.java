package com.taldelor.api.net.command;

import android.util.Base64;

import com.taldelor.api.net.json.JsonResponse;

import org.json.JSONException;

/**
 * Uploads a voice or image file. It is posted without a future of its own: the poster waits on
 * the returned future and then reads getUrl(), null when the upload failed.
 */
public class UploadCommand extends JsonCommand
{
	private static String COMMAND_NAME = "Upload";
	
	private volatile String url;
	
	public UploadCommand()
	{
		super(COMMAND_NAME);
	}
	
	public final void setData(byte[] data)
	{
		// Base64 without line breaks.
		addParam("data", Base64.encodeToString(data, Base64.NO_WRAP));
	}
	
	public final String getUrl()
	{
		return url;
	}
	
	@Override
	final void onReply(JsonResponse res, int code)
	{
		if (res != null)
		{
			try
			{
				// Written on the queue thread and read by the poster after its get(). It stays
				// null on any failure.
				url = res.getString("url");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
