/*
 * Posts the BindAccount command with a pertainID parameter, keeping AuthRequest's headers and
 * callbacks unchanged. Call bindAccount before execute, because the parameter is read when the
 * task builds its body, and each call adds one more pair.
 */
package com.weldazo.app.net.upload.download;

import org.apache.http.HttpEntity;

import com.weldazo.app.net.upload.HttpTask;
import com.weldazo.app.net.upload.UploadCallback;

public class BindAccountRequest extends AuthRequest implements UploadCallback {


	public BindAccountRequest () {
		super("BindAccount");
	}

	public void bindAccount (String pertainId) {
		addPertainId(pertainId);
	}

	private void addPertainId(String pertainId) {
		addParam("pertainID", pertainId);
	}


	@Override
	public boolean onEntity(HttpEntity entity) {
		return super.onEntity(entity);
	}

	@Override
	public void onSuccess(int statusCode) {
		super.onSuccess(statusCode);
	}

	@Override
	public void onError(int statusCode, String errorInfo) {
		super.onError(statusCode, errorInfo);
	}

	@Override
	public HttpTask execute() {
		return super.execute();
	}
}
