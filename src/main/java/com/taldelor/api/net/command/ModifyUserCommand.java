/*
 * Sends the own username and, when given, a JPEG of the avatar. It reports the mapped result code
 * through the command's future and onUserModified.
 */
package com.taldelor.api.net.command;

import android.graphics.Bitmap;
import android.util.Base64;

import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.net.json.JsonResponse;

import java.io.ByteArrayOutputStream;

/**
 * Changes the own profile; the avatar goes as a Base64 JPEG.
 */
public class ModifyUserCommand extends JsonCommand
{
	private static String COMMAND_NAME = "ModifyUserInfo";
	
	private TaldelorUser user;
	
	public ModifyUserCommand()
	{
		super(COMMAND_NAME);
	}
	
	public final void setUserInfo(TaldelorUser user, Bitmap avatar)
	{
		this.user = user;
		addParam(KEY_UID, user.getUsername());
		if (avatar != null)
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Quality 90; NO_WRAP keeps the Base64 text on one line. Without an avatar, no avatar
			// parameter is sent.
			avatar.compress(Bitmap.CompressFormat.JPEG, 90, bout);
			addParam("avatar", Base64.encodeToString(bout.toByteArray(), Base64.NO_WRAP));
		}
	}
	
	@Override
	final void onReply(JsonResponse res, int code)
	{
		synchronized (this)
		{
			// Stored on the future so that a caller waiting on get() receives this code; the reply
			// body itself is not read.
			getFuture().setCode(code);
		}
		onUserModified(user, code);
	}
	
	/**
	 * Called on the queue thread with the modified user.
	 */
	protected void onUserModified(TaldelorUser user, int code)
	{
	}
}
