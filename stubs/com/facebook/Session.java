/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.Session (the Facebook sign-in
 * service is not rebuilt; only the members com.obdero.platform.fb.Fb calls). Opening a session
 * signs in the stand-in's one user at once, without a login screen; the access token is cached in
 * SharedPreferences, as the SDK's default caching does, so a new Session finds it
 * (CREATED_TOKEN_LOADED) until closeAndClearTokenInformation. State changes reach the callbacks
 * on the main looper; a callback added twice is called once.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
	private static final String TOKEN_KEY = "com.facebook.TokenCachingStrategy.Token";
	private static final String SAVE_SESSION_KEY = "com.facebook.sdk.Session.saveSessionKey";
	private static final String SAVE_STATE_KEY = "state";

	private static Session activeSession;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String token;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		/**
		 * The activity is ignored because no login activity is ever started from it, unlike the
		 * SDK.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context currentContext) {
		context = currentContext.getApplicationContext();
		token = tokenCache().getString(TOKEN_KEY, null);
		state = token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (session.getState() == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
			return session;
		}
		return null;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			Bundle saved = new Bundle();
			saved.putString(SAVE_STATE_KEY, session.state.name());
			saved.putString(TOKEN_KEY, session.token);
			bundle.putBundle(SAVE_SESSION_KEY, saved);
		}
	}

	/**
	 * cachingStrategy and any session saved by the SDK are ignored, and only the bundle written by
	 * saveSession is read back.
	 */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		Bundle saved = bundle == null ? null : bundle.getBundle(SAVE_SESSION_KEY);
		if (saved == null) {
			return null;
		}
		Session session = new Session(context);
		// valueOf throws on a state name it does not know, and the restored state is taken as it
		// is, with no callback fired for it.
		session.state = SessionState.valueOf(saved.getString(SAVE_STATE_KEY));
		session.token = saved.getString(TOKEN_KEY);
		session.addCallback(callback);
		return session;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	/** Signs in the stand-in user: OPENING now, OPENED (token cached) on the main looper. */
	public final void openForRead(OpenRequest openRequest) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
		}
		if (openRequest != null) {
			addCallback(openRequest.callback);
		}
		changeState(SessionState.OPENING);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (state != SessionState.OPENING) {
					return;
				}
				if (token == null) {
					token = "standin-" + UUID.randomUUID();
				}
				tokenCache().edit().putString(TOKEN_KEY, token).commit();
				changeState(SessionState.OPENED);
			}
		});
	}

	public final void closeAndClearTokenInformation() {
		tokenCache().edit().clear().commit();
		token = null;
		changeState(SessionState.CLOSED);
	}

	/** The stand-in never starts a login activity, so no result belongs to it. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void changeState(final SessionState newState) {
		state = newState;
		final List<StatusCallback> targets;
		synchronized (callbacks) {
			targets = new ArrayList<StatusCallback>(callbacks);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	private SharedPreferences tokenCache() {
		return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
	}
}
