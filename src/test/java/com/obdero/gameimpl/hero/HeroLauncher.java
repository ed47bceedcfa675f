package com.obdero.gameimpl.hero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.obdero.platform.PlatformHero;
import com.weldazo.cssdk.ui.ClientChatActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.cs.CsServer;

/**
 * The app's start on the host: plays the device for Hero and nothing more. Not a test (its name
 * doesn't end in Test): run it with -Dtest=HeroLauncher. Each input line (file -Dlauncher.in, else
 * standard input) is a PlatformHero static method with its arguments, as the game's native code
 * calls it, or back (BACK key to the top activity), shot FILE.png, quit. After each line it
 * delivers what the app asked Android to start, lets time pass, and prints what the app showed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Hero is landscape-only; a track plays at its rate, as on a device, so voices play out
@Config(qualifiers = "land", shadows = ClientChatActivityTest.DeviceAudioTrack.class)
public class HeroLauncher {
    private static final List<String> LOG_TAGS = Arrays.asList("Hero", "Cocos2dxRenderer", "MobclickAgent", "TalkingDataGA",
            "Platform.Game.QCSWrap", "ConfigManager");
    private static final long ALARM_WAIT_MS = 3000; // alarms due this soon are waited for

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private int toastsSeen, logsSeen, startId;
    private Dialog dialogSeen;
    private String alarmsSeen = "[]", notificationsSeen = "[]";
    private long lastReal = realTime();

    @Test
    public void run() throws Exception {
        // As an install and the device would: the manifest's permissions, GLES 2.0.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        CsServer cs = new CsServer();
        cs.start();
        String in = System.getProperty("launcher.in");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                in != null ? new FileInputStream(in) : System.in, "UTF-8"))) {
            stack.add(Robolectric.buildActivity(Hero.class).setup());
            settleAndReport("start", null);
            for (String line; (line = reader.readLine()) != null && !(line = line.trim()).equals("quit"); ) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                advance(realTime() - lastReal); // the time spent waiting for input
                Object result;
                try {
                    result = command(line);
                } catch (InvocationTargetException e) {
                    result = "threw " + e.getCause();
                } catch (Exception e) {
                    result = "error " + e;
                }
                settleAndReport(line, result);
            }
        } finally {
            cs.stop();
        }
    }

    private Object command(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("back")) {
            Activity top = stack.get(stack.size() - 1).get();
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return "to " + top.getClass().getSimpleName();
        } else if (words[0].equals("shot")) {
            List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
            View top = windows.get(windows.size() - 1);
            Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK); // the screen behind the windows
            top.draw(canvas);
            try (FileOutputStream out = new FileOutputStream(rest)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return rest + " " + top.getWidth() + "x" + top.getHeight();
        }
        for (Method m : PlatformHero.class.getMethods()) {
            if (!m.getName().equals(words[0])) continue;
            Class<?>[] types = m.getParameterTypes();
            int n = (int) Arrays.stream(types).filter(t -> t != Context.class).count();
            String[] parts = n == 0 ? new String[0] : rest.split(" ", n);
            Object[] args = new Object[types.length];
            for (int i = 0, p = 0; i < types.length; i++) {
                if (types[i] == Context.class) args[i] = stack.get(0).get();
                else if (types[i] == int.class) args[i] = Integer.parseInt(parts[p++]);
                else args[i] = p < parts.length ? parts[p++] : "";
            }
            Object result = m.invoke(null, args);
            return m.getReturnType() == void.class ? null : String.valueOf(result);
        }
        return "no such command";
    }

    private void settleAndReport(String line, Object result) throws Exception {
        System.out.println("> " + line);
        for (int round = 0; round < 40; round++) {
            Thread.sleep(50); // worker threads post back meanwhile
            advance(50);
            deliverStarts();
        }
        report(result);
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            long wait = a.getTriggerAtMs() - System.currentTimeMillis();
            if (wait > ALARM_WAIT_MS || a.interval > 0) continue; // one-shot alarms only
            Thread.sleep(Math.max(wait, 0));
            advance(wait);
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
            a.operation.send();
            advance(50);
            deliverStarts();
            report(null);
        }
    }

    // The device's clock runs on by ms: what the app posted for that time runs.
    private void advance(long ms) {
        lastReal = realTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(ms, 0)));
    }

    // The host's clock: System.currentTimeMillis() is the device's, which only advance() moves.
    private static long realTime() {
        return java.time.Instant.now().toEpochMilli();
    }

    private void deliverStarts() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("  service started: " + i);
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService(load(name, Service.class), i).create());
            services.get(name).withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            System.out.println("  service stopped: " + i);
            ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            Bundle extras = i.getExtras();
            System.out.println("  activity started: " + i + (extras == null ? "" : " " + extras));
            if (i.getComponent() == null) continue; // nothing on this device handles it
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.pause();
            stack.add(Robolectric.buildActivity(load(i.getComponent().getClassName(), Activity.class), i).setup());
            below.stop();
        }
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        if (stack.size() > 1 && top.get().isFinishing()) {
            top.pause();
            stack.remove(top);
            stack.get(stack.size() - 1).restart().resume();
            top.stop().destroy();
            System.out.println("  activity finished: " + top.get().getClass().getName());
        }
    }

    private <T> Class<? extends T> load(String name, Class<T> type) {
        return ReflectionHelpers.loadClass(app.getClassLoader(), name).asSubclass(type);
    }

    private void report(Object result) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem l = logs.get(logsSeen);
            if (LOG_TAGS.contains(l.tag)) System.out.println("  log " + l.tag + ": " + l.msg);
        }
        for (; toastsSeen < shadowOf(app).getShownToasts().size(); toastsSeen++) {
            Object toast = Shadow.extract(shadowOf(app).getShownToasts().get(toastsSeen));
            System.out.println("  toast: " + ReflectionHelpers.getField(toast, "text"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog: " + texts);
            dialogSeen = dialog;
        } else if (dialogSeen != null && !dialogSeen.isShowing()) {
            System.out.println("  dialog closed");
            dialogSeen = null;
        }
        List<String> now = new ArrayList<>();
        if (!alarms.getScheduledAlarms().toString().equals(alarmsSeen)) { // the same alarms print once
            alarmsSeen = alarms.getScheduledAlarms().toString();
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                Intent i = shadowOf(a.operation).getSavedIntent();
                now.add("in " + (a.getTriggerAtMs() - System.currentTimeMillis() + 999) / 1000 + "s "
                        + (a.interval > 0 ? "every " + a.interval / 1000 + "s " : "") + i + " " + i.getExtras());
            }
            System.out.println("  alarms: " + now);
            now.clear();
        }
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications()) {
            Bundle extras = n.getNotification().extras;
            now.add(n.getId() + " " + extras.getCharSequence("android.title") + ": " + extras.getCharSequence("android.text"));
        }
        if (!now.toString().equals(notificationsSeen)) System.out.println("  notifications: " + (notificationsSeen = now.toString()));
        if (result != null) System.out.println("  = " + result);
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
