package com.taldelor.api.net.command;

import java.io.InputStream;

/**
 * The life of an HTTP command on the queue: onStart, then handleStream with the reply body
 * (length -1 when unknown) or onError with the HTTP status (304 when the transport failed), then
 * onFinish.
 */
public interface HttpCallback
{
	/**
	 * JsonCommand reads and closes the stream here and always returns true.
	 */
	boolean handleStream(InputStream stream, long length);
	
	void onStart();
	
	void onError(int code);
	
	void onFinish();
}
