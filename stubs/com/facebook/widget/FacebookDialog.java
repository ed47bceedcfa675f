/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.widget.FacebookDialog (the native
 * share dialog of the Facebook app; only the members com.obdero.platform.fb.Fb calls). The share
 * dialog can be presented when an installed Facebook app (com.facebook.katana) answers the
 * platform intent; present() starts it for a result, and that result, carrying the call id back,
 * completes the call (its extras, e.g. com.facebook.platform.extra.COMPLETION_GESTURE) or fails it
 * (an error type extra).
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;

import java.io.Serializable;
import java.util.UUID;

public class FacebookDialog {
	private static final String FB_PACKAGE = "com.facebook.katana";
	private static final String PLATFORM_ACTIVITY_ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
	private static final String EXTRA_CALL_ID = "com.facebook.platform.protocol.CALL_ID";
	private static final String EXTRA_ACTION = "com.facebook.platform.protocol.PROTOCOL_ACTION";
	private static final String EXTRA_ERROR_TYPE = "com.facebook.platform.status.ERROR_TYPE";
	private static final String EXTRA_ERROR_DESCRIPTION = "com.facebook.platform.status.ERROR_DESCRIPTION";
	private static final int DIALOG_REQUEST_CODE = 0xfacf;

	private final Activity activity;
	private final Bundle parameters;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall implements Serializable {
		private final String callId = UUID.randomUUID().toString();
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public String getCallId() {
			return callId;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	private FacebookDialog(Activity activity, Bundle parameters) {
		this.activity = activity;
		this.parameters = parameters;
	}

	private static Intent platformIntent() {
		return new Intent(PLATFORM_ACTIVITY_ACTION).setPackage(FB_PACKAGE).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/**
	 * The features argument is ignored here, so any installed Facebook app that answers the
	 * platform intent counts; the SDK also checks that the app's protocol version supports each
	 * requested feature.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return context.getPackageManager().resolveActivity(platformIntent(), 0) != null;
	}

	public PendingCall present() {
		PendingCall call = new PendingCall(DIALOG_REQUEST_CODE);
		Intent intent = platformIntent()
				.putExtra(EXTRA_CALL_ID, call.getCallId())
				.putExtra(EXTRA_ACTION, "com.facebook.platform.action.request.FEED_DIALOG")
				.putExtras(parameters);
		activity.startActivityForResult(intent, call.getRequestCode());
		return call;
	}

	/** Hands the Facebook app's answer to a pending call to the callback. */
	public static void handleActivityResult(PendingCall call, Intent data, Callback callback) {
		if (data == null || !call.getCallId().equals(data.getStringExtra(EXTRA_CALL_ID))) {
			callback.onError(call, new FacebookException("Unexpected call ID"), null);
		} else if (data.hasExtra(EXTRA_ERROR_TYPE)) {
			callback.onError(call, new FacebookException(data.getStringExtra(EXTRA_ERROR_DESCRIPTION)), data.getExtras());
		} else {
			callback.onComplete(call, data.getExtras());
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle parameters = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			parameters.putString("com.facebook.platform.extra.LINK", link);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			parameters.putString("com.facebook.platform.extra.IMAGE", picture);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			parameters.putString("com.facebook.platform.extra.TITLE", name);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			parameters.putString("com.facebook.platform.extra.SUBTITLE", caption);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			parameters.putString("com.facebook.platform.extra.DESCRIPTION", description);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, parameters);
		}
	}
}
