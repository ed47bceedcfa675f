package com.obdero.game.qplus.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldazo.cs.core.ChatClient;
import com.weldazo.cs.core.CsDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class QCSWrapTest {
	private CsDevice device;

	@Before
	public void setUp() throws Exception {
		device = new CsDevice();
	}

	@After
	public void tearDown() {
		device.close();
	}

	@Test
	public void initLogsInAndDestroyReleases() throws Exception {
		QCSWrap.getInstance().initWithName(device.activity, "u1");
		device.awaitOnline("u1");

		QCSWrap.getInstance().destroy(device.activity);
		device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return !device.server.isOnline("u1") && !ChatClient.getInstance().isOnline();
			}
		});
	}

	@Test
	public void emptyOrTooLongNameFailsInit() throws Exception {
		// no ANDROID_ID on this device, so an empty name has no id to fall back on
		QCSWrap.getInstance().initWithName(device.activity, "");
		QCSWrap.getInstance().initWithName(device.activity, "12345678901234567890123456789012345678901");
		shadowOf(Looper.getMainLooper()).idle();
		int failures = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Platform.Game.QCSWrap")) {
			if ("init fail".equals(item.msg)) {
				failures++;
			}
		}
		assertEquals(2, failures);
		assertNull(shadowOf(device.app).getNextStartedService());
		assertFalse(device.server.isOnline(""));
	}
}
