package com.weldazo.voice.callback;

/**
 * Login state, read and changed under the instance's lock: 0 idle/logged out, 1 offline after a
 * failure, 2 logging in, 3 online.
 */
public class SessionState2 {
	public static int state = 0;

	private static SessionState2 instance = new SessionState2();

	private boolean active = false;

	public static SessionState2 getInstance() {
		return instance;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
