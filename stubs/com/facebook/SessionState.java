/*
 * Stand-in for the Facebook Android SDK 3.x enum com.facebook.SessionState (the Facebook sign-in
 * service is not rebuilt; only what com.obdero.platform.fb.Fb uses).
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED;

	/**
	 * The SDK's isClosed is also true for CLOSED_LOGIN_FAILED.
	 */
	public boolean isClosed() {
		return this == CLOSED;
	}
}
