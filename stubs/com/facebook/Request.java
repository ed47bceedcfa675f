/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.Request (the Facebook Graph API is
 * not reached; only the members com.obdero.platform.fb.Fb calls). The "me" request answers, on the
 * main looper, the stand-in's one signed-in user while its session is open, else no user and an
 * error.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	static final String USER_ID = "100000000000001";
	static final String USER_NAME = "Stand-in User";
	static final String USER_USERNAME = "standin.user";

	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public final Session getSession() {
		return session;
	}

	/**
	 * This returns nothing, whereas the SDK's executeAsync returns a RequestAsyncTask, and the
	 * answer is built locally instead of coming from a network call.
	 */
	public final void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				FacebookException error = null;
				if (session != null && session.isOpened()) {
					user = new GraphUser() {
						public String getId() {
							return USER_ID;
						}

						public String getName() {
							return USER_NAME;
						}

						public String getUsername() {
							return USER_USERNAME;
						}
					};
				} else {
					error = new FacebookException("Session is not open");
				}
				if (callback != null) {
					callback.onCompleted(user, new Response(Request.this, error));
				}
			}
		});
	}
}
