/*
 * Fetches the welcome text for an app key with GetWelcomeMsg. A non-empty welcome value in the
 * JSON reply overwrites two static strings that every caller reads through the static getters.
 * execute returns null for an empty key, and also for a key whose request is still pending in a
 * static set. onSuccess and onError take the key out of that set.
 */
package com.weldazo.app.net.upload.download;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

import com.weldazo.app.net.upload.HttpTask;
import com.weldazo.app.net.upload.UploadCallback;

public class GetWelcomeMsgRequest extends AuthRequest implements UploadCallback {


	private String appKey;
	public GetWelcomeMsgRequest (String appKey) {
		super("GetWelcomeMsg");
		addParam("AppKey", appKey);
		// Appending "" turns a null key into the text "null", so execute treats it as a real key
		// and not as empty.
		this.appKey = appKey + "";
	}

	@Override
	public boolean onEntity(HttpEntity entity) {
		InputStream stream = null;
		try {
			stream = entity.getContent();
			InputStreamReader input = new InputStreamReader(stream, "utf-8");
			BufferedReader reader = new BufferedReader(input);
			char[] buffer = new char[1024];
			StringBuffer buff = new StringBuffer();

			for(int length; (length = reader.read(buffer)) != -1;) {
				buff = buff.append(buffer, 0, length);
			}
			JSONObject res = new JSONObject(buff.toString());
			buff.setLength(0);
			// An empty welcome value leaves both messages unchanged but still counts as success. A
			// missing key throws, so the attempt fails.
			if (!TextUtils.isEmpty(res.getString("welcome"))) {
				welcomeMsg = res.getString("welcome");
				defaultWelcomeMsg = res.getString("welcome");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	@Override
	public void onSuccess(int statusCode) {
		super.onSuccess(statusCode);
		synchronized (pendingAppKeys) {
			pendingAppKeys.remove(appKey);
		}
	}

	@Override
	public void onError(int statusCode, String errorInfo) {
		super.onError(statusCode, errorInfo);
		synchronized (pendingAppKeys) {
			pendingAppKeys.remove(appKey);
		}
	}

	private static String welcomeMsg = "您好，欢迎使用我们的客服咨询系统！";
	private static String defaultWelcomeMsg = "您好，欢迎留言";
	public static String getWelcomeMsg () {
		return welcomeMsg;
	}

	public static String getDefaultWelcomeMsg () {
		return defaultWelcomeMsg;
	}

	/**
	 * Synchronizing on this shared set keeps the contains check and the add from interleaving
	 * between threads.
	 */
	static Vector<String> pendingAppKeys = new Vector<String>();
	@Override
	public HttpTask execute() {
		if (!TextUtils.isEmpty(appKey)) {
			synchronized (pendingAppKeys) {
				if (pendingAppKeys.contains(appKey)) {
					return null;
				} else {
					pendingAppKeys.add(appKey);
				}
			}
			return super.execute();
		} else {
			return null;
		}
	}
}
