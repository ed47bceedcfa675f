// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): no Umeng server, so
// sessions and events are logged (tag MobclickAgent) and online config params are answered from
// the local store the SDK keeps (shared preferences "umeng_online_config").
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static final String CONFIG_PREFS = "umeng_online_config";

    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "updateOnlineConfig: no server, "
                + context.getSharedPreferences(CONFIG_PREFS, 0).getAll().size() + " stored params");
    }

    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(CONFIG_PREFS, 0).getString(key, "");
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume: " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause: " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent: " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent: " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, String label, int count) {
        Log.d(TAG, "onEvent: " + eventId + " " + label + " x" + count);
    }
}
