/*
 * Exercises PlatformHero's static bridge while a Hero is running: analytics events, the jniCall
 * command string, local notifications through AlarmManager, opening the wiki page and the browser,
 * device information and copying a resource update zip. startHero grants the permissions and
 * builds the activity before every test, since the static calls act through that running Hero.
 * Results are read back from Robolectric shadows: log lines by tag, started services and
 * activities, scheduled alarms and posted notifications.
 */
package com.obdero.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obdero.game.qplus.cs.QCSWrap;
import com.obdero.gameimpl.hero.Hero;
import com.obdero.gameimpl.hero.HeroTest;
import com.obdero.wiki.PlatformGameGuides;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlatformHeroTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Hero hero;

    @Before
    public void startHero() {
        // The permissions are granted before the activity is built, so reads of the device id and
        // storage during start-up and in the tests are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.SYSTEM_ALERT_WINDOW);
        hero = HeroTest.controller(0x20000).setup().get();
    }

    private static int logged(String tag, String msg) {
        // This counts exact matches instead of testing for presence, so a duplicate send would
        // show up as 2.
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    @Test
    public void eventsAreSentOncePerId() {
        // E1 is sent twice and E2 once. Only the first E1 reaches each SDK, so every count below
        // is 1.
        PlatformHero.onEvent("E1");
        PlatformHero.onEvent("E1");
        PlatformHero.onEvent("E2");
        assertEquals(1, logged("MobclickAgent", "onEvent: E1"));
        assertEquals(1, logged("TalkingDataGA", "onEvent: E1"));
        assertEquals(1, logged("MobclickAgent", "onEvent: E2"));
    }

    @Test
    public void talkingDataAccountIsRegistered() {
        PlatformHero.SetTalkingDataAccount(42);
        assertEquals(1, logged("TalkingDataGA", "setAccountType: 42 REGISTERED"));
    }

    @Test
    public void jniCallRunsItsCommands() {
        // Cmd names the action, and further arguments follow as Key=Value pairs joined by '|'.
        PlatformHero.jniCall("Cmd=PLATFORM_GAME_CMD_MARKTDPAYINGUSER");
        assertEquals(1, logged("Hero", "TDMarkPayingUser"));

        PlatformHero.jniCall("Cmd=PLATFORM_GAME_CMD_QCS_INIT_USER|UserId=u1");
        // The service start is posted to the main looper, so the looper is idled before reading
        // the started service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.weldazo.cssdk.main.CSService", started.getComponent().getClassName());

        // EXIT_APP replaces the QCSWrap singleton, so a later getInstance returns a different
        // object.
        QCSWrap wrap = QCSWrap.getInstance();
        PlatformHero.jniCall("Cmd=PLATFORM_GAME_CMD_EXIT_APP");
        assertNotSame(wrap, QCSWrap.getInstance());
    }

    @Test
    public void localNotificationShowsAndClears() throws Exception {
        PlatformHero.AddLocalNotification(2, "Hi");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Sending the scheduled PendingIntent fires the alarm at once instead of waiting for its
        // delay. The notification it leads to appears after the looper idles.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TEXT));

        PlatformHero.AddLocalNotification(60, "Later");
        // Clearing cancels the pending alarm for "Later" and removes the notification already
        // shown, leaving none of either.
        PlatformHero.ClearLocalNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void wikiOpensInItsOwnPage() {
        // "x" opens nothing. Only the second call starts an activity, as the null check for a next
        // activity below proves.
        PlatformHero.openWiki("x");
        PlatformHero.openWiki("www.example.org");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlatformGameGuides.class.getName(), intent.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        PlatformGameGuides guides = Robolectric.buildActivity(PlatformGameGuides.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) guides.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.example.org", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void urlOpensInTheBrowser() {
        PlatformHero.openUrl("http://www.example.org/news");
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Unlike openWiki, openUrl hands the address to whatever handles ACTION_VIEW. It starts
        // synchronously, so no looper idle is needed.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.org/news", intent.getDataString());
    }

    @Test
    public void deviceInfo() throws Exception {
        // No IMEI: the Wi-Fi MAC stands for it.
        assertEquals(PlatformHero.getLocalMacAddress(), PlatformHero.getIMEI());
        // Once the telephony shadow reports a device id, getIMEI returns that id instead of the
        // MAC.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", PlatformHero.getIMEI());
        assertEquals(1, PlatformHero.GetAccountChannel());
        assertEquals("1.0", PlatformHero.appVersion());
        assertEquals(35, PlatformHero.getSDKlv());
        assertEquals(0, PlatformHero.jniGetIsLowDevice());
        // Only the shape is checked, two whole numbers in MB joined by '/', since the amounts
        // depend on the host.
        assertTrue(PlatformHero.getDeviceTotalMemoryStr(hero).matches("\\d+MB/\\d+MB"));
    }

    @Test
    public void resUpdateIsCopiedToTheDataDir() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File source = new File(dir, "hero_res_update.zip");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("PK-update".getBytes("UTF-8"));
        }
        // The destination is update.zip inside the app's data directory.
        File dest = new File(app.getApplicationInfo().dataDir, "update.zip");
        dest.mkdirs(); // a copy that can't open its destination keeps the source
        PlatformHero.jniCopyResUpdateZip();
        assertTrue(source.exists());
        dest.delete();
        // With the blocking directory removed, the copy succeeds. The bytes arrive unchanged and
        // the source is deleted, so the operation acts as a move.
        PlatformHero.jniCopyResUpdateZip();
        assertEquals("PK-update", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        assertFalse(source.exists());
    }
}
