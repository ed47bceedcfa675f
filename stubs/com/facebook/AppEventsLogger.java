/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.AppEventsLogger (Facebook's event
 * servers are not reached; only the members com.obdero.platform.fb.Fb calls). Each event is
 * recorded as one line in the log under the tag "AppEventsLogger": app id, event name, value and
 * parameters.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	private final String applicationId;

	AppEventsLogger(Context context) {
		String appId = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				appId = ai.metaData.getString("com.facebook.sdk.ApplicationId");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		applicationId = appId;
	}

	public static void activateApp(Context context, String applicationId) {
		record(applicationId, "fb_mobile_activate_app", null, null);
	}

	public void logEvent(String eventName, Bundle parameters) {
		record(applicationId, eventName, null, parameters);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		record(applicationId, eventName, valueToSum, parameters);
	}

	private static void record(String applicationId, String eventName, Double valueToSum, Bundle parameters) {
		StringBuilder line = new StringBuilder(applicationId + " " + eventName);
		if (valueToSum != null) {
			line.append(" ").append(valueToSum);
		}
		if (parameters != null) {
			for (String key : new TreeSet<String>(parameters.keySet())) {
				line.append(" ").append(key).append("=").append(parameters.get(key));
			}
		}
		Log.i(TAG, line.toString());
	}
}
