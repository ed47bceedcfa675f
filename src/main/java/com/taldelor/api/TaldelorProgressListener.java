/*
 * Callbacks for downloading url to path: byte counts with the latest chunk, then one result code.
 */
package com.taldelor.api;

/**
 * Receives download progress and the download result.
 */
public interface TaldelorProgressListener {

    void onProgressUpdate(String appKey, String username, String url, String path, long total, long done,
            byte[] buffer, int offset, int length);

    void onDownloadRes(String appKey, String username, String url, String path, int resultCode);
}
