/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.widget.WebDialog (Facebook's web
 * dialogs are not reached; only the members com.obdero.platform.fb.Fb calls). show() sends the
 * dialog as the session's signed-in user: on the main looper the listener gets the new request
 * id ("request") or post id ("post_id"); with no open session it gets an error instead.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	private static final String TAG = "WebDialog";
	private static int lastId;

	private final Session session;
	private final String action;
	private final String resultKey;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Session session, String action, String resultKey, Bundle parameters,
			OnCompleteListener listener) {
		this.session = session;
		this.action = action;
		this.resultKey = resultKey;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		Log.d(TAG, "show " + action + " " + parameters);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = null;
				FacebookException error = null;
				if (session != null && session.isOpened()) {
					values = new Bundle();
					values.putString(resultKey, String.valueOf(++lastId));
				} else {
					error = new FacebookException("Session is not open");
				}
				if (listener != null) {
					listener.onComplete(values, error);
				}
			}
		});
	}

	public static class RequestsDialogBuilder {
		private final Session session;
		private final Bundle parameters = new Bundle();
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session) {
			this.session = session;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public RequestsDialogBuilder setTitle(String title) {
			parameters.putString("title", title);
			return this;
		}

		public RequestsDialogBuilder setMessage(String message) {
			parameters.putString("message", message);
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, "apprequests", "request", parameters, listener);
		}
	}

	public static class FeedDialogBuilder {
		private final Session session;
		private final Bundle parameters = new Bundle();
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session) {
			this.session = session;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public FeedDialogBuilder setLink(String link) {
			parameters.putString("link", link);
			return this;
		}

		public FeedDialogBuilder setPicture(String picture) {
			parameters.putString("picture", picture);
			return this;
		}

		public FeedDialogBuilder setName(String name) {
			parameters.putString("name", name);
			return this;
		}

		public FeedDialogBuilder setCaption(String caption) {
			parameters.putString("caption", caption);
			return this;
		}

		public FeedDialogBuilder setDescription(String description) {
			parameters.putString("description", description);
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, "feed", "post_id", parameters, listener);
		}
	}
}
