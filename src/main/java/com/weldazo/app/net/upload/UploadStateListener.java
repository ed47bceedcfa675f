/*
 * Declares callbacks for an upload's request details, resulting picture ID, failure and
 * cancellation.
 */
package com.weldazo.app.net.upload;

import com.weldazo.app.net.upload.download.BaseRequest;

public interface UploadStateListener {

	public void onUploadInfo(BaseRequest request);

	public void onUploaded(String pictureID);

	public void onFailed();

	public void onCancelled();

}
