package com.weldazo.cssdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.weldazo.cs.core.CSLauncher;
import com.weldazo.cs.core.CsDevice;
import com.weldazo.voice.callback.SessionState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CSServiceTest {
	@Rule
	public final CsDevice device = new CsDevice();

	private Intent command(String action, String user) {
		Intent intent = new Intent(device.app, CSService.class).setAction(action);
		return intent.putExtra("CS_USER_NAME", user);
	}

	@Test
	public void loginBeforeInitIsDroppedThenLogoutAndCancelLoginWork() throws Exception {
		device.app.startService(command(CSService.ACTION_LOGIN, "cmd-user"));
		device.deliver();
		// a login starts at once (state 2): dropped, nothing started
		assertEquals(0, SessionState.state);

		CSAPIFactory.getCSAPI().init(device.activity, "cmd-user");
		device.awaitOnline("cmd-user");

		device.app.startService(command(CSService.ACTION_LOGOUT, null));
		device.awaitOffline("cmd-user");
		assertEquals(0, SessionState.state);

		device.app.startService(command(CSService.ACTION_LOGIN, "cmd-user"));
		device.awaitOnline("cmd-user");

		// cancel-login drops the link and logs in again a second later
		CSLauncher.restart(device.app);
		device.awaitOffline("cmd-user");
		assertEquals(1, SessionState.state);
		device.awaitOnline("cmd-user");
	}

	@Test
	public void networkChangeAfterLostLinkLogsInAgain() throws Exception {
		CSAPIFactory.getCSAPI().init(device.activity, "net-user");
		device.awaitOnline("net-user");

		device.server.dropConnection("net-user");
		device.awaitOffline("net-user");
		assertEquals(1, SessionState.state);

		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.awaitOnline("net-user");
	}

	@Test
	public void keepAliveAlarmProbesUntilLogout() throws Exception {
		CSAPIFactory.getCSAPI().init(device.activity, "alive-user");
		device.awaitOnline("alive-user");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(90000, alarm.getIntervalMs());
		alarm.operation.send();
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return device.server.keepAlives("alive-user") == 1;
			}
		});

		CSAPIFactory.getCSAPI().releaseCS(device.app);
		device.awaitOffline("alive-user");
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
