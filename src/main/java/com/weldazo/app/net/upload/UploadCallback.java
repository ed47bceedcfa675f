/*
 * Declares callbacks for an upload's lifecycle: start, success or error with a status code,
 * boolean-returning entity and header hooks, and cancellation.
 */
package com.weldazo.app.net.upload;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public interface UploadCallback {

	public void onStart();

	public void onSuccess(int statusCode);

	public void onError(int stateCode, String msg);

	public boolean onEntity(HttpEntity entity);

	public boolean onHeaders(Header[] headers);

	public void onCancelled();

}
