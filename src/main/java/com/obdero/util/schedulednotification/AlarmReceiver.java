/*
 * Receives the alarms AlarmMgr schedules and posts one notification for each. The alarm's id
 * serves as both the PendingIntent request code and the notification id, and the notification
 * removes itself when tapped.
 */
package com.obdero.util.schedulednotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Shows the reminder's message under the app's name; tapping it opens the game.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra(AlarmMgr.EXTRA_MSG);
        // A missing id defaults to 0.
        int id = intent.getIntExtra(AlarmMgr.EXTRA_ID, 0);
        // The launch intent of this package's main activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getActivity(context, id, launch, 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(msg)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already in use replaces the notification shown under it.
        nm.notify(id, notification);
    }
}
