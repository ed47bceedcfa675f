/*
 * Posts getBindAccount and acts as its own callback. A 200 response is read as UTF-8 JSON, and its
 * bindaccont string is kept for getBindAccount. The other overrides only delegate.
 */
package com.weldazo.app.net.upload.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

import com.weldazo.app.net.upload.HttpTask;
import com.weldazo.app.net.upload.UploadCallback;

/**
 * 获取绑定
 */
public class GetBindAccountRequest extends AuthRequest implements UploadCallback {

	public GetBindAccountRequest () {
		super("getBindAccount");
	}

	/**
	 * Stays empty until a 200 response parses, so read it after the success callback.
	 */
	private String bindAccount = "";

	@Override
	public boolean onEntity(HttpEntity entity) {
		InputStream stream = null;
		try {
			stream = entity.getContent();
			InputStreamReader input = new InputStreamReader(stream, "utf-8");
			BufferedReader reader = new BufferedReader(input);
			char[] buffer = new char[1024];
			StringBuffer buff = new StringBuffer();

			// Reads the whole body in 1024-character chunks before parsing it as one JSON object.
			for(int length; (length = reader.read(buffer)) != -1;) {
				buff = buff.append(buffer, 0, length);
			}
			JSONObject res = new JSONObject(buff.toString());
			buff.setLength(0);
			bindAccount = res.getString("bindaccont");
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
		// A read error, a parse error or a missing key lands here. HttpTask then marks the attempt
		// failed and tries again.
		return false;
	}

	public String getBindAccount () {
		return bindAccount;
	}

	@Override
	public void onSuccess(int statusCode) {
		super.onSuccess(statusCode);
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
	}

	@Override
	public HttpTask executeDefaultSync(UploadCallback processor) {
		return super.executeDefaultSync(processor);
	}
}
