/*
 * Drives the Fb singleton against the Facebook SDK's Session under Robolectric, through login,
 * logout, invite, feed and app event reports. setUp clears the active session and then calls init
 * and the lifecycle hooks in the host's order, so each test starts with a session in the CREATED
 * state. Work the SDK and Fb post to the main looper runs only inside idle(). Results come back
 * through the login and feed callbacks into the shared results list, or as AppEventsLogger log
 * lines and toasts.
 */
package com.obdero.platform.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FbTest {
	private Activity activity;
	private Fb fb;
	/**
	 * Codes from both kinds of callback, in arrival order; tests compare its toString, such as
	 * "[0]".
	 */
	private final List<Integer> results = new ArrayList<Integer>();
	/**
	 * Set by the login callback so a test can read the user it was handed.
	 */
	private GraphUser loggedInUser;

	@Before
	public void setUp() {
		// The active session is held statically by Session, so without this a session opened by an
		// earlier test would still be active.
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// As the host does: init, then the lifecycle.
		fb = Fb.getInstance();
		fb.init(activity);
		fb.onCreate(null);
		fb.onStart();
		fb.onResume();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> events() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/**
	 * Records the login result. Tests that pass null instead get no report.
	 */
	private Fb.LoginCallback loginCallback() {
		return new Fb.LoginCallback() {
			@Override
			public void onLoginResult(GraphUser user, int code) {
				loggedInUser = user;
				results.add(code);
			}
		};
	}

	private Fb.FeedCallback feedCallback() {
		return new Fb.FeedCallback() {
			@Override
			public void onFeedResult(int code) {
				results.add(code);
			}
		};
	}

	@Test
	public void lifecycleRestoresSessionAndActivatesApp() {
		// The first logged event is an app activation.
		assertEquals("fb_app_id_ifh fb_mobile_activate_app", events().get(0));
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
		fb.login(true, null);
		idle();
		Bundle saved = new Bundle();
		fb.onSaveInstanceState(saved);
		fb.onStop();
		fb.onDestroy();

		// Next start: the cached token is reopened without UI.
		Session.setActiveSession(null);
		fb.onCreate(null);
		// The cached token is reopened through the looper, so the looper is idled before the
		// check.
		idle();
		assertTrue(Session.getActiveSession().isOpened());
		// Recreated from saved state.
		Session.setActiveSession(null);
		fb.onCreate(saved);
		// No idle is needed here: a session restored from the bundle is open at once.
		assertTrue(Session.getActiveSession().isOpened());
		// One activation per onCreate and onResume.
		assertEquals(4, events().size());
	}

	@Test
	public void loginOpensSessionAndReturnsUser() {
		fb.login(false, loginCallback());
		idle();
		// A successful login reports 0.
		assertEquals("[0]", results.toString());
		assertEquals("Stand-in User", loggedInUser.getName());
		// The loading dialog is still the latest dialog, but it has been dismissed by the time
		// login finishes.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Logging in…", shadowOf(loading).getMessage().toString());
		assertFalse(loading.isShowing());
	}

	@Test
	public void loginWithoutUserShowsToastAndReportsNothing() {
		fb.login(false, loginCallback());
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs queued tasks one at a time, at most 10, until the loading dialog appears. This lets
		// the test step in between the profile request and its answer.
		for (int i = 0; i < 10 && ShadowDialog.getLatestDialog() == null; i++) {
			looper.runOneTask();
		}
		// The "me" request is out; the session closes before it is answered.
		Session.getActiveSession().closeAndClearTokenInformation();
		idle();
		// With no user to hand over, Fb shows a toast and never calls the callback.
		assertEquals("Could not read your Facebook profile", ShadowToast.getTextOfLatestToast());
		assertTrue(results.isEmpty());
	}

	@Test
	public void logoutClosesSessionAndClearsToken() {
		fb.login(true, null);
		idle();
		fb.logout();
		idle();
		assertTrue(Session.getActiveSession().isClosed());
		// A new Session built on the activity finds no cached token and stays CREATED, which shows
		// that logout cleared the token.
		assertEquals(SessionState.CREATED, new Session(activity).getState());
	}

	@Test
	public void inviteLogsInThenSendsRequests() {
		// With no open session, invite opens one first and then sends the requests.
		fb.invite("Join me", "Play Hero with me");
		idle();
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedWithoutFacebookAppLogsInThenPostsThroughWebDialog() {
		fb.feed("http://link", "http://pic", "name", "caption", "desc", feedCallback());
		idle();
		// Without the Facebook app installed, feed logs in and posts through the web dialog,
		// reporting 0 on success.
		assertEquals("[0]", results.toString());
	}

	@Test
	public void dialogsFailWhenSessionClosesBeforeTheyAnswer() {
		fb.login(true, null);
		idle();
		fb.invite("Join me", "Play Hero with me");
		fb.feed("http://link", "http://pic", "name", "caption", "desc", feedCallback());
		// Both dialogs are started but not yet answered. Closing the session first makes each
		// fail: invite with a toast, feed with -1.
		Session.getActiveSession().closeAndClearTokenInformation();
		idle();
		assertEquals("Invitation failed", ShadowToast.getTextOfLatestToast());
		assertEquals("[-1]", results.toString());
	}

	@Test
	public void feedThroughNativeShareDialogReportsCancel() {
		// Makes the Facebook app look installed, with an activity that answers the platform
		// intent, so feed picks the native share dialog.
		PackageInfo fbApp = new PackageInfo();
		fbApp.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(fbApp);
		ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(platform);
		IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(platform, filter);

		fb.feed("http://link", "http://pic", "name", "caption", "desc", feedCallback());
		// The native dialog is started for a result, which the test then answers by hand.
		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.katana", share.intent.getPackage());
		// The answer carries back the call id from the request so it can be matched to the pending
		// share. The cancel gesture reports 1.
		Intent answer = new Intent()
				.putExtra("com.facebook.platform.protocol.CALL_ID",
						share.intent.getStringExtra("com.facebook.platform.protocol.CALL_ID"))
				.putExtra("com.facebook.platform.extra.COMPLETION_GESTURE", "cancel");
		// The result is passed to Fb the way a host activity's onActivityResult would pass it.
		fb.onActivityResult(share.requestCode, Activity.RESULT_OK, answer);
		assertEquals("[1]", results.toString());
		// The native dialog needs no session of the app.
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
	}

	@Test
	public void reportsRecordAppEvents() {
		fb.reportGuideFinish();
		fb.reportLevel("12");
		fb.reportPay(4.99, "diamond_60");
		List<String> events = events();
		// The three reports are the last three log lines, after the activations from setUp.
		assertEquals("fb_app_id_ifh fb_mobile_tutorial_completion fb_content_id=no_content_id fb_success=1",
				events.get(events.size() - 3));
		assertEquals("fb_app_id_ifh fb_mobile_level_achieved fb_level=12", events.get(events.size() - 2));
		// The purchase logs the amount, the item id as content id, a content type, the currency
		// USD and one item.
		assertEquals("fb_app_id_ifh fb_mobile_purchase 4.99 fb_content_id=diamond_60 fb_content_type=diamond"
				+ " fb_currency=USD fb_num_items=1", events.get(events.size() - 1));
	}
}
