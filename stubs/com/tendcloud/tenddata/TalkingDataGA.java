// Stand-in for the TalkingData game analytics SDK (com.tendcloud.tenddata.TalkingDataGA): no
// analytics server, so sessions and events are logged (tag TalkingDataGA).
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TalkingDataGA {
    private static final String TAG = "TalkingDataGA";

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume: " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause: " + activity.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, Map<String, Object> eventData) {
        Log.d(TAG, "onEvent: " + eventId + (eventData == null ? "" : " " + eventData));
    }
}
