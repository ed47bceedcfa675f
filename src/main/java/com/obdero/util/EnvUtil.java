package com.obdero.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class EnvUtil {
	private static final String TAG = "EnvUtil";

	/**
	 * True on an emulator build (the SDK's generic images, goldfish/ranchu hardware).
	 */
	public static boolean isSimulator(Context context) {
		// One matching property is enough, so any build with such a fingerprint, hardware, model
		// or product counts as an emulator.
		boolean simulator = Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| "goldfish".equals(Build.HARDWARE)
				|| "ranchu".equals(Build.HARDWARE)
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.PRODUCT.startsWith("sdk");
		Log.d(TAG, "isSimulator:" + simulator);
		return simulator;
	}

	/**
	 * May be called from any thread; the activity is finished on the UI thread.
	 */
	public static void exitSimulatorIfNeeded(final Activity activity) {
		if (isSimulator(activity)) {
			// finish() has to run on the UI thread; posting it lets callers on the GL or other
			// threads use this method.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.finish();
				}
			});
		}
	}
}
