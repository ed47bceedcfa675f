package com.weldazo.voice.callback;

/**
 * Login state, read and changed under the instance's lock: 0 idle/logged out, 1 offline after a
 * failure, 2 logging in, 3 online.
 */
public class SessionState {
	/**
	 * Static, yet guarded by the instance's lock.
	 */
	public static int state = 0;

	/**
	 * Created at class load, so getInstance never returns null.
	 */
	private static SessionState instance = new SessionState();

	private boolean active = false;

	public static SessionState getInstance() {
		return instance;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
