/*
 * Checks QCSWrap against the CsDevice rule, which supplies the activity, application and server
 * used here: init with a name must bring that user online and destroy must take it offline, while
 * init with an empty name must log init fail exactly once, start no service and leave the empty
 * user offline.
 */
package com.obdero.game.qplus.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldazo.cs.core.CsDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QCSWrapTest {
	@Rule
	public final CsDevice device = new CsDevice();

	@Test
	public void initLogsInAndDestroyReleases() throws Exception {
		QCSWrap.getInstance().initWithName(device.activity, "u1");
		device.awaitOnline("u1");

		QCSWrap.getInstance().destroy(device.activity);
		device.awaitOffline("u1");
	}

	@Test
	public void emptyNameWithoutAndroidIdFailsInit() throws Exception {
		// no ANDROID_ID on this device, so an empty name has no id to fall back on
		QCSWrap.getInstance().initWithName(device.activity, "");
		// Runs what init posted to the main looper, so its log is written before the failures are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		int failures = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Platform.Game.QCSWrap")) {
			if ("init fail".equals(item.msg)) {
				failures++;
			}
		}
		assertEquals(1, failures);
		assertNull(shadowOf(device.app).getNextStartedService());
		assertFalse(device.server.isOnline(""));
	}
}
