/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.UiLifecycleHelper (the Facebook
 * sign-in service is not rebuilt; only the members com.obdero.platform.fb.Fb calls). It keeps the
 * pending native dialog call across saved state and hands that call's activity result to
 * FacebookDialog.handleActivityResult; it owns the activity's AppEventsLogger.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private static final String DIALOG_CALL_BUNDLE_SAVE_KEY = "com.facebook.UiLifecycleHelper.pendingFacebookDialogCallKey";

	private final Activity activity;
	private FacebookDialog.PendingCall pendingFacebookDialogCall;
	private AppEventsLogger appEventsLogger;

	/**
	 * The callback is ignored; the SDK's helper passes it session state changes.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			pendingFacebookDialogCall = (FacebookDialog.PendingCall) savedInstanceState
					.getSerializable(DIALOG_CALL_BUNDLE_SAVE_KEY);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(DIALOG_CALL_BUNDLE_SAVE_KEY, pendingFacebookDialogCall);
	}

	/** The stand-in registers nothing, so nothing is released. */
	public void onDestroy() {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		pendingFacebookDialogCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data,
			FacebookDialog.Callback facebookDialogCallback) {
		// Unlike the SDK's helper, this never forwards the result to the active session.
		if (pendingFacebookDialogCall == null || pendingFacebookDialogCall.getRequestCode() != requestCode) {
			return;
		}
		FacebookDialog.PendingCall call = pendingFacebookDialogCall;
		pendingFacebookDialogCall = null;
		FacebookDialog.handleActivityResult(call, data, facebookDialogCallback);
	}

	public AppEventsLogger getAppEventsLogger() {
		if (appEventsLogger == null) {
			appEventsLogger = new AppEventsLogger(activity);
		}
		return appEventsLogger;
	}
}
