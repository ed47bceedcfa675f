package com.obdero.platform.api;

import android.app.Activity;
import android.content.Intent;

/**
 * A platform module that PlatformMgr creates once, hands the activity and forwards calls to.
 */
public abstract class Module {
	protected Activity mActivity;

	/**
	 * Called again on every PlatformMgr.init, so mActivity always holds the activity from the
	 * latest init.
	 */
	public void init(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The lifecycle hooks do nothing by default; a module overrides only the ones it needs.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Answers one action as Key=Value pairs joined by |; "" when the module has nothing to say.
	 */
	public abstract String onCall(Request req);
}
