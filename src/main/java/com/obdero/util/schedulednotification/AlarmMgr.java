/*
 * A counter in SharedPreferences hands out request codes 0, 1, 2 and so on. addNotification uses
 * the next one for its PendingIntent and as the notification id, and delNotification cancels that
 * whole range before resetting the counter to 0. Both methods are synchronized on the class, so
 * reading and bumping the counter can't interleave within one process.
 */
package com.obdero.util.schedulednotification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Local notifications: each one is an alarm that wakes AlarmReceiver, which shows the message.
 */
public class AlarmMgr {

    /**
     * Extra keys that AlarmReceiver reads back.
     */
    static final String EXTRA_MSG = "msg";
    static final String EXTRA_ID = "id";
    private static final String PREFS = "LocalNotification";
    private static final String KEY_COUNT = "count";

    /**
     * Each reminder gets the next request code from the counter, so reminders coexist.
     */
    public static synchronized void addNotification(int secondsFromNow, String msg, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS, 0);
        // The first reminder gets 0.
        int id = pref.getInt(KEY_COUNT, 0);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_MSG, msg);
        intent.putExtra(EXTRA_ID, id);
        // Distinct request codes give distinct PendingIntents; with a reused code and flags 0, the
        // existing PendingIntent and its old extras would be returned.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The 1000L makes the product long, so 3 days (259200 s) becomes 259200000 ms with no int
        // overflow.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + secondsFromNow * 1000L, pi);
        // commit writes synchronously, so the next call reads the bumped value.
        pref.edit().putInt(KEY_COUNT, id + 1).commit();
    }

    /**
     * Cancels every pending reminder (request codes 0..count-1) and removes the shown ones.
     */
    public static synchronized void delNotification(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS, 0);
        int count = pref.getInt(KEY_COUNT, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int id = 0; id < count; id++) {
            // Rebuilt with the same component and request code so it matches the scheduled one;
            // extras are not compared when matching.
            PendingIntent pi = PendingIntent.getBroadcast(context, id, new Intent(context, AlarmReceiver.class), 0);
            am.cancel(pi);
            pi.cancel();
        }
        pref.edit().putInt(KEY_COUNT, 0).commit();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
}
