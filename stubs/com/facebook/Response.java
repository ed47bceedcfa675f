/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.Response (the Facebook sign-in
 * service is not rebuilt; only the members com.obdero.platform.fb.Fb calls).
 */
package com.facebook;

public class Response {
	private final Request request;
	/**
	 * The error is only reachable through toString, since this stub has no getError, unlike the
	 * SDK.
	 */
	private final FacebookException error;

	Response(Request request, FacebookException error) {
		this.request = request;
		this.error = error;
	}

	public final Request getRequest() {
		return request;
	}

	@Override
	public String toString() {
		return "{Response: error: " + error + "}";
	}
}
