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

	/**
	 * No dialog appears and nothing can be cancelled. With an open session this always completes
	 * with a new id.
	 */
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

	/** What both builders share: the session, the dialog's parameters and its listener. */
	abstract static class Builder<T extends Builder<T>> {
		private final Session session;
		private final String action;
		private final String resultKey;
		private final Bundle parameters = new Bundle();
		private OnCompleteListener listener;

		/**
		 * A null or unopened session is accepted here, while the SDK's builder throws.
		 */
		Builder(Session session, String action, String resultKey) {
			this.session = session;
			this.action = action;
			this.resultKey = resultKey;
		}

		@SuppressWarnings("unchecked")
		T put(String key, String value) {
			parameters.putString(key, value);
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		public WebDialog build() {
			return new WebDialog(session, action, resultKey, parameters, listener);
		}
	}

	public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session) {
			super(session, "apprequests", "request");
		}

		public RequestsDialogBuilder setTitle(String title) {
			return put("title", title);
		}

		public RequestsDialogBuilder setMessage(String message) {
			return put("message", message);
		}
	}

	public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session) {
			super(session, "feed", "post_id");
		}

		public FeedDialogBuilder setLink(String link) {
			return put("link", link);
		}

		public FeedDialogBuilder setPicture(String picture) {
			return put("picture", picture);
		}

		public FeedDialogBuilder setName(String name) {
			return put("name", name);
		}

		public FeedDialogBuilder setCaption(String caption) {
			return put("caption", caption);
		}

		public FeedDialogBuilder setDescription(String description) {
			return put("description", description);
		}
	}
}
