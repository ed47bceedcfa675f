package com.weldazo.app.net.upload.download;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import com.weldazo.app.net.upload.HttpTask;
import com.weldazo.app.net.upload.UploadCallback;
import com.weldazo.app.net.upload.UploadStateListener;
import com.weldazo.voice.callback.AppConfig;

/**
 * Acts as its own callback and sends UID and UKEY headers on every request; the listener hears
 * success as onUploadInfo, an error as onFailed and a cancel as onCancelled.
 */
public class AuthRequest extends BaseRequest implements UploadCallback {

	private UploadStateListener listener;
	static String uidHeaderName = "UID";
	static String ukeyHeaderName = "UKEY";

	public AuthRequest(String command, String uid, String ukey) {
		super(command);
		String encodedUid = URLEncoder.encode(uid);
		addHeader(uidHeaderName, encodedUid);
		addHeader(ukeyHeaderName, ukey);
	}

	public AuthRequest(String command) {
		super(command);
		// The concatenation turns a null uid into the text "null" before encoding.
		String encodedUid = URLEncoder.encode("" + AppConfig.uid);
		addHeader(uidHeaderName, encodedUid);
		addHeader(ukeyHeaderName, AppConfig.ukey);
	}

	@Override
	public boolean onHeaders(Header[] allHeaders) {
		return true;
	}

	@Override
	public boolean onEntity(HttpEntity entity) {
		return true;
	}

	@Override
	public void onSuccess(int statusCode) {
		if (listener != null) {
			listener.onUploadInfo(this);
		}
	}

	@Override
	public void onError(int statusCode, String errorInfo) {
		if (listener != null) {
			listener.onFailed();
		}
	}

	@Override
	public void onStart() {
		// The listener has no start notice; it hears the outcome only.
	}

	public HttpTask execute () {
		return super.executeDefaultAsync(this);
	}

	@Override
	public void onCancelled() {
		if (listener != null) {
			listener.onCancelled();
		}
	}

	public void setListener (UploadStateListener listener) {
		this.listener = listener;
	}
}
