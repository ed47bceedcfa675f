/*
 * Checks that AlarmMgr.addNotification schedules one RTC_WAKEUP alarm per reminder, with the delay
 * given in seconds. When an alarm's PendingIntent fires, a notification is posted that carries the
 * message as its text and "Hero" as its title. The test sends each scheduled PendingIntent by hand
 * rather than advancing the clock. It then runs the main looper so the delivered broadcasts post
 * their notifications before the notification manager's shadow is inspected.
 */
package com.obdero.util.schedulednotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmMgrTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow gives the test the alarm list that the real AlarmManager would keep hidden.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void remindersCoexistAndShowTheirMessage() throws Exception {
        // Captured before scheduling, so each expected trigger time is measured from a moment no
        // later than the call.
        long now = System.currentTimeMillis();
        // The delay is in seconds: 5 here becomes a trigger about now + 5000 ms.
        AlarmMgr.addNotification(5, "First", app);
        AlarmMgr.addNotification(60, "Second", app);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Two alarms stay scheduled, so the second call must not replace the first.
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        // The 2000 ms margin absorbs the time between reading now and scheduling. For example, a
        // trigger 30 ms late gives |5030 - 5000| = 30 < 2000.
        assertTrue(Math.abs(first.getTriggerAtMs() - now - 5000) < 2000);

        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            alarm.operation.send();
        }
        // The sends only queue the broadcasts; idling the main looper delivers them so the
        // notifications exist.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, shadowOf(nm).size());
        // Notifications are indexed in the order they were posted, which follows the order of the
        // scheduled list sent above.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("First", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hero", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Second", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }
}
