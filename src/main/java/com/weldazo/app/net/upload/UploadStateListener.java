package com.weldazo.app.net.upload;

import com.weldazo.app.core.net.upload.download.DownloadRequest;

/**
 * Receives the outcome of an upload.
 */
public interface UploadStateListener {

	public void onUploadInfo(DownloadRequest request);

	public void onUploaded(String pictureID);

	public void onFailed();

	public void onCancelled();

}
