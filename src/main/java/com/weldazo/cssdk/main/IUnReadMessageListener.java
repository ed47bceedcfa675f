package com.weldazo.cssdk.main;

/**
 * Told the number of unread messages, on the main thread.
 */
public interface IUnReadMessageListener {
	/**
	 * unRead is 0 once the chat screen opens and marks everything read.
	 */
	void onUnReadMessageChanged(int unRead);
}
