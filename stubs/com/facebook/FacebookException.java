/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.FacebookException (the Facebook
 * sign-in service is not rebuilt; only what com.obdero.platform.fb.Fb uses).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
