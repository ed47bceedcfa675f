package com.taldelor.api.net.command;

import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.net.json.JsonResponse;

import org.json.JSONException;

/**
 * Fetches a user's info.
 */
public class UserInfoCommand extends JsonCommand
{
	private static String COMMAND_NAME = "GetUserInfo";
	
	private AbsHttpQueue httpQueue;
	private TaldelorUser user;
	
	public UserInfoCommand(AbsHttpQueue httpQueue)
	{
		super(COMMAND_NAME);
		this.httpQueue = httpQueue;
	}
	
	public final void setUser(TaldelorUser user)
	{
		this.user = user;
		addParam(KEY_UID, user.getUsername());
	}
	
	@Override
	final void onReply(JsonResponse res, int code)
	{
		// Falls back to the user that was asked about, so the callback sees that user on any
		// failure.
		TaldelorUser result = user;
		if (res != null)
		{
			try
			{
				// Only the username is taken from the reply. If it is missing, the asked user is
				// kept and the code becomes 9999.
				result = new TaldelorUser(res.getString("username"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				code = 9999;
			}
		}
		synchronized (this)
		{
			getFuture().setCode(code);
		}
		onUserInfo(result, code);
	}
	
	/**
	 * Called on the queue thread with the user as the server knows it (the asked user unless the
	 * code is 0).
	 */
	public void onUserInfo(TaldelorUser user, int code)
	{
	}
}
