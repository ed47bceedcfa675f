package com.weldazo.chat.session;

/**
 * Recorder errors passed to SessionListener.onError.
 */
public enum ErrorCode {
	/**
	 * ClientChatActivity gives this and RECORDER_BUSY their own toast text.
	 */
	RECORDER_BUSY,
	/**
	 * Every code other than the two named ones gets the generic recording-failed toast.
	 */
	UNKNOWN_ERROR,
	VOICE_TOO_SHORT
}
