/*
 * Drives the app under Robolectric from a line-based script and prints what each line caused. run
 * builds Hero, then for each line advances the device clock by the real time spent waiting, hands
 * the line to command, and calls settleAndReport. command handles the user and tester verbs itself
 * and passes calls into app code to call, which picks an overload by reflection and fills its
 * parameters. settleAndReport moves the main looper on in small steps, fires one-shot alarms that
 * are due soon, and lets deliverStarts turn recorded starts into live activities and services held
 * in stack and services. report prints only what changed since the last report, which the seen
 * fields track between calls.
 */
package com.obdero.gameimpl.hero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.model.GraphUser;
import com.obdero.platform.PlatformHero;
import com.obdero.platform.api.PlatformMgr;
import com.obdero.platform.fb.Fb;
import com.obdero.platform.gp.GGPay;
import com.weldazo.cssdk.main.CSAPIFactory;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.cs.CsServer;

/**
 * The app's start on the host: plays the device for Hero and nothing more. Not a test (its name
 * doesn't end in Test): run it with -Dtest=HeroLauncher. Each input line (file -Dlauncher.in, else
 * standard input) is what the game's native code calls: a PlatformHero static method with its
 * arguments, another class's static method by its full name, or PlatformMgr./Umeng./Fb./GGPay./CS.NAME
 * on that platform object; or what the user does: back (BACK key, or the cancel of what the top
 * activity waits for), photo W H (the camera's answer), tap ID [N], type ID TEXT, hold ID MS,
 * drag ID DY; or what a tester does: push FILE (onto the SD card, as adb push), shot FILE.png, quit.
 * After each line it delivers what the app asked Android to start, lets time pass, and prints
 * what the app showed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Hero is landscape-only; a track plays at its rate, as on a device, so voices play out
@Config(qualifiers = "land", shadows = ClientChatActivityTest.DeviceAudioTrack.class)
public class HeroLauncher {
    /**
     * report prints a log item only when its tag is here; logsSeen still moves past the rest, so
     * they never print later.
     */
    private static final List<String> LOG_TAGS = Arrays.asList("Hero", "Cocos2dxRenderer", "MobclickAgent", "TalkingDataGA",
            "Platform.Game.QCSWrap", "ConfigManager", "FeedbackAgent", "AudioPlayer", "PlatformHero", "PlatformGameGuides",
            "Platform.dbguid");
    // The platform's Java objects that the game's native code calls, by the name a line gives them.
    // Umeng.getModule() makes a new module at each call: the app's is the one PlatformMgr holds.
    private static final Map<String, Callable<Object>> TARGETS = Map.of("PlatformMgr", PlatformMgr::getInstance,
            "Umeng", () -> ((Map<?, ?>) ReflectionHelpers.getField(PlatformMgr.getInstance(), "mModules")).get("Umeng"),
            "Fb", Fb::getInstance, "GGPay", GGPay::getInstance, "CS", CSAPIFactory::getCSAPI);
    /**
     * One-shot alarms due within this many ms of the device clock are slept for and fired after a
     * line settles; later or repeating ones only print.
     */
    private static final long ALARM_WAIT_MS = 3000; // alarms due this soon are waited for

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity controllers in start order: index 0 is Hero, which call hands to Activity and
     * Context parameters, and the last is the top that commands act on and report reads.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Live services by class name: created at their first start, handed each later start,
     * destroyed and removed when a stop arrives.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * toastsSeen and logsSeen count what report has already printed; startId numbers each
     * startCommand, starting at 1.
     */
    private int toastsSeen, logsSeen, startId;
    /**
     * The dialog report printed last, so it prints once and its closing is reported once.
     */
    private Dialog dialogSeen;
    /**
     * The top screen's texts by view at the last report; a text prints again only when its view's
     * text changes.
     */
    private Map<View, String> textsSeen = new HashMap<>();
    private Activity asker; // waits for the answer of what nothing on this device handles
    /**
     * The request code given back to asker with the answer.
     */
    private int askedCode;
    /**
     * Synchronized, so a callback proxy called on another thread can add while report drains the
     * list on this one.
     */
    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * String forms of what was last printed; "[]" is an empty list's string, so nothing prints
     * while there are none.
     */
    private String alarmsSeen = "[]", notificationsSeen = "[]";
    /**
     * Host time of the last device clock advance; run advances by the gap since then before each
     * line.
     */
    private long lastReal = realTime();

    @Test
    public void run() throws Exception {
        // As an install and the device would: the manifest's permissions, GLES 2.0.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // Google Play's billing service, for a user who has paid nothing
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new IInAppBillingService.Stub(app));
        // Started before Hero and stopped in finally, so it stops even when reading input throws.
        CsServer cs = new CsServer();
        cs.start();
        String in = System.getProperty("launcher.in");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                in != null ? new FileInputStream(in) : System.in, "UTF-8"))) {
            // setup takes Hero through create, start and resume; it stays at the bottom of the
            // stack for the whole run.
            stack.add(Robolectric.buildActivity(Hero.class).setup());
            settleAndReport("start", null);
            // The trimmed line is kept in line; input ends at the end of the stream or at quit.
            for (String line; (line = reader.readLine()) != null && !(line = line.trim()).equals("quit"); ) {
                // Skipped lines move no clock and print nothing.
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
        // For tap list 3: words is tap and list 3, rest is list 3, args is list and 3; args splits
        // in two at most, so type keeps the spaces in its text.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split(" ", 2);
        Activity top = stack.get(stack.size() - 1).get();
        switch (words[0]) {
            case "back":
                // While the top activity waits for an answer, back cancels that request instead of
                // reaching the activity as a key.
                if (asker == top) return answer(Activity.RESULT_CANCELED, null);
                // A full key press, down then up, as the hardware key sends it.
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return "to " + top.getClass().getSimpleName();
            case "shot":
                // The last window view is drawn, taken as the topmost, so a shown dialog is
                // captured rather than the activity under it.
                List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
                View window = windows.get(windows.size() - 1);
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK); // the screen behind the windows
                window.draw(canvas);
                // rest is the whole remainder of the line, so a path with spaces is kept.
                try (FileOutputStream out = new FileOutputStream(rest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return rest + " " + window.getWidth() + "x" + window.getHeight();
            case "push": // as adb push: onto the device's external storage, under its own name
                // Only the file name is kept, so any host path lands directly in the storage root;
                // an existing file of that name is replaced.
                File to = new File(Environment.getExternalStorageDirectory(), new File(rest).getName());
                to.getParentFile().mkdirs();
                Files.copy(new File(rest).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return to;
            case "photo": // the camera's answer: a picture of W x H whose pixels vary
                // The picture goes in the data extra, where a camera returns its thumbnail; with
                // nothing waiting, no result is delivered.
                return asker == null ? "nothing waits for an answer" : answer(Activity.RESULT_OK, new Intent().putExtra("data",
                        ClientChatActivityTest.noise(Integer.parseInt(args[0]), Integer.parseInt(args[1]))));
            case "tap":
                View v = find(args[0]);
                // With an index, v must be an AdapterView; the click goes to item N with no item
                // view and that item's id.
                if (args.length > 1) {
                    AdapterView<?> list = (AdapterView<?>) v;
                    int n = Integer.parseInt(args[1]);
                    list.performItemClick(null, n, list.getItemIdAtPosition(n));
                } else {
                    // A tap is a down and an up at the view's centre, with no time between them.
                    touch(v, MotionEvent.ACTION_DOWN, 0);
                    touch(v, MotionEvent.ACTION_UP, 0);
                }
                return describe(v);
            case "type":
                // type appends to the existing text rather than replacing it; with no text it
                // appends nothing.
                v = find(args[0]);
                ((TextView) v).append(args.length > 1 ? args[1] : "");
                return describe(v);
            case "hold":
                v = find(args[0]);
                // The argument is 8 per millisecond held: hold mic 500 gives 4000.
                ClientChatActivityTest.microphone(8 * Integer.parseInt(args[1])); // 8 kHz
                touch(v, MotionEvent.ACTION_DOWN, 0);
                // Host time bounds the hold and the device clock moves 20 ms per step with it, so
                // timed work in the app runs during the press; 500 ms is about 25 steps.
                for (long end = realTime() + Integer.parseInt(args[1]); realTime() < end; ) {
                    Thread.sleep(20);
                    advance(20);
                }
                touch(v, MotionEvent.ACTION_UP, 0);
                return describe(v);
            case "drag":
                v = find(args[0]);
                int dy = Integer.parseInt(args[1]);
                touch(v, MotionEvent.ACTION_DOWN, 0);
                // Ten moves, each a tenth further, then the up at the full offset: DY 100 moves to
                // +10, +20 and so on to +100; the float division keeps small offsets such as 5
                // from rounding to 0.
                for (int step = 1; step <= 10; step++) touch(v, MotionEvent.ACTION_MOVE, dy * step / 10f);
                touch(v, MotionEvent.ACTION_UP, dy);
                return describe(v);
        }
        // The target name is the part before the first dot: CS.login looks up CS.
        Callable<Object> object = TARGETS.get(words[0].split("\\.")[0]);
        int dot = words[0].lastIndexOf('.');
        // Without a target, a bare name is a PlatformHero static method, and a dotted one splits
        // at the last dot, so a.b.C.m calls static m of a.b.C.
        if (object == null) return dot < 0 ? call(null, PlatformHero.class, words[0], rest)
                : call(null, load(words[0].substring(0, dot), Object.class), words[0].substring(dot + 1), rest);
        Object target = object.call();
        // On a target the method name is everything after the first dot, looked up on the target's
        // runtime class.
        return call(target, target.getClass(), words[0].substring(words[0].indexOf('.') + 1), rest);
    }

    /**
     * The public method of that name whose words the line fills best: an Activity or Context gets
     * Hero, an interface a callback that prints its calls, the others a word each, the last string
     * the rest of the line.
     */
    private Object call(Object target, Class<?> type, String name, String rest) throws Exception {
        // Counts words split on single spaces: a b c gives 3, an empty rest 0.
        int given = rest.isEmpty() ? 0 : rest.split(" ").length;
        Method best = null;
        for (Method m : type.getMethods()) {
            // Keeps the overload with the highest fit; on a tie the one found first stays.
            if (m.getName().equals(name) && (best == null || fit(m, given) > fit(best, given))) best = m;
        }
        if (best == null) return "no such command";
        Class<?>[] types = best.getParameterTypes();
        int n = words(best);
        // Split into as many parts as the method takes words, so the last part keeps the remaining
        // spaces: two word parameters and hi there you give hi and there you.
        String[] parts = n == 0 ? new String[0] : rest.split(" ", n);
        Object[] args = new Object[types.length];
        for (int i = 0, p = 0; i < types.length; i++) {
            // Only word parameters consume a part; when the line runs short they get an empty
            // word, so an int parameter then fails to parse and the line prints as an error.
            String word = words(types[i]) && p < parts.length ? parts[p++] : "";
            // isAssignableFrom also matches Object and every superclass or interface of Hero, so
            // such parameters get Hero, not a word or a proxy.
            if (types[i].isAssignableFrom(Hero.class)) args[i] = stack.get(0).get();
            else if (types[i].isInterface()) args[i] = callback(types[i]);
            else if (types[i] == int.class) args[i] = Integer.parseInt(word);
            else if (types[i] == double.class) args[i] = Double.parseDouble(word);
            else if (types[i] == boolean.class) args[i] = Boolean.parseBoolean(word);
            else args[i] = word;
        }
        Object result = best.invoke(target, args);
        // A void method gives null, so report prints no = line; a null result of any other method
        // prints as null.
        return best.getReturnType() == void.class ? null : String.valueOf(result);
    }

    private static int words(Method m) {
        // Counts the parameters that take a word from the line.
        return (int) Arrays.stream(m.getParameterTypes()).filter(HeroLauncher::words).count();
    }

    // The most words the line fills, else the fewest it leaves empty
    private static int fit(Method m, int given) {
        // With 2 words given, a method taking 2 scores 2, taking 1 scores 1, taking 3 scores -3
        // and taking 4 scores -4, so any overload that fits outranks one that needs more, and
        // among those the fewest needed wins.
        return words(m) <= given ? words(m) : -words(m);
    }

    private static boolean words(Class<?> type) {
        // A parameter takes a word unless it is filled with Hero or given a proxy.
        return !type.isAssignableFrom(Hero.class) && !type.isInterface();
    }

    private Object callback(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            // Object's own methods are answered here: equals and hashCode by identity, and
            // toString, the one left, as the interface's simple name.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            List<String> shown = new ArrayList<>();
            for (Object a : args == null ? new Object[0] : args) {
                // A GraphUser is shown by its id and name.
                shown.add(a instanceof GraphUser ? ((GraphUser) a).getId() + " " + ((GraphUser) a).getName() : String.valueOf(a));
            }
            // Every other call is recorded as Type.method(args) for report to print, and returns
            // null.
            callbacks.add(type.getSimpleName() + "." + m.getName() + "(" + String.join(", ", shown) + ")");
            return null;
        });
    }

    // The answer of what nothing on this device handles, to the activity that asked for it.
    private Object answer(int result, Intent data) {
        Activity to = asker;
        // asker is cleared before the result is delivered, so a new request made in
        // onActivityResult can set it again.
        asker = null;
        shadowOf(to).callOnActivityResult(askedCode, result, data);
        return (result == Activity.RESULT_OK ? "answered " : "canceled to ") + to.getClass().getSimpleName();
    }

    // The view with that id name (or, having none, that class name) shown last in the topmost window holding one.
    private View find(String name) {
        // getIdentifier gives 0 when no such id exists, and then only the class name can match.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are searched from the last, taken as the topmost, and the first one holding a
        // match wins.
        for (int w = windows.size() - 1; w >= 0; w--) {
            View found = find(windows.get(w), id, name);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no " + name + " shown");
    }

    private static View find(View v, int id, String name) {
        // A hidden view is skipped with everything inside it.
        if (!v.isShown()) return null;
        View found = id != 0 && v.getId() == id || v.getClass().getSimpleName().equals(name) ? v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View inside = find(((ViewGroup) v).getChildAt(i), id, name);
            // A match deeper or later in tree order replaces an earlier one, so the last shown
            // match wins.
            if (inside != null) found = inside;
        }
        return found;
    }

    private static void touch(View v, int action, float dy) {
        long t = SystemClock.uptimeMillis();
        // Each event starts and happens now, at the horizontal centre and dy below the vertical
        // centre.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f + dy, 0));
    }

    private static String describe(View v) {
        return v.getClass().getSimpleName() + (v instanceof TextView ? " " + ((TextView) v).getText() : "");
    }

    private void settleAndReport(String line, Object result) throws Exception {
        System.out.println("> " + line);
        // 40 rounds of 50 ms: 2 s of host time, matched on the device clock, with started
        // components brought up each round.
        for (int round = 0; round < 40; round++) {
            Thread.sleep(50); // worker threads post back meanwhile
            advance(50);
            deliverStarts();
        }
        report(result);
        // A copy, since cancel below removes the alarm from the list being read; alarms set while
        // these run wait for the next line.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            // Measured on the device clock, so this is the wait as the device sees it.
            long wait = a.getTriggerAtMs() - System.currentTimeMillis();
            if (wait > ALARM_WAIT_MS || a.interval > 0) continue; // one-shot alarms only
            // A past-due alarm gives a negative wait, which sleeps and advances nothing.
            Thread.sleep(Math.max(wait, 0));
            advance(wait);
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
            // Cancelled just above, as a fired one-shot alarm leaves the schedule, then fired;
            // each fired alarm gets its own short settle and report.
            a.operation.send();
            advance(50);
            deliverStarts();
            report(null);
        }
    }

    // The device's clock runs on by ms: what the app posted for that time runs.
    private void advance(long ms) {
        // lastReal moves on at each advance, so the next line's wait is counted from here.
        lastReal = realTime();
        // Negative spans are treated as 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(ms, 0)));
    }

    // The host's clock: System.currentTimeMillis() is the device's, which only advance() moves.
    private static long realTime() {
        return java.time.Instant.now().toEpochMilli();
    }

    private void deliverStarts() {
        // Drains every recorded start; an intent without a component is a bind to a service the
        // device provides and is only printed.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println((i.getComponent() == null ? "  service bound: " : "  service started: ") + i);
            if (i.getComponent() == null) continue; // its binder is the device's
            String name = i.getComponent().getClassName();
            // A service is created once at its first start; later starts reuse it.
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService(load(name, Service.class), i).create());
            // startId grows across all services: 1, 2, 3 and so on.
            services.get(name).withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            System.out.println("  service stopped: " + i);
            // A stop for a service never started here is only printed.
            ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            Bundle extras = i.getExtras();
            System.out.println("  activity started: " + i + (extras == null ? "" : " " + extras));
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            // Taken from the activity under the new one: the request code if it was started for a
            // result, else -1.
            ShadowActivity.IntentForResult forResult = shadowOf(below.get()).getNextStartedActivityForResult();
            int code = forResult == null ? -1 : forResult.requestCode;
            // An IntentSender request supplies the code when the intent itself carried none.
            ShadowActivity.IntentSenderRequest sender = shadowOf(below.get()).getLastIntentSenderRequest();
            if (i.getComponent() == null) { // nothing on this device handles it: what asked for an answer waits
                if (code < 0 && sender != null) code = sender.requestCode;
                if (code >= 0) {
                    asker = below.get();
                    askedCode = code;
                }
                // Cleared so the same sender request is not picked up again for a later start.
                ReflectionHelpers.setField(shadowOf(below.get()), "lastIntentSenderRequest", null);
                continue;
            }
            // The lower activity pauses, the new one is set up to resumed, then the lower one
            // stops, the order a device uses.
            below.pause();
            stack.add(Robolectric.buildActivity(load(i.getComponent().getClassName(), Activity.class), i).setup());
            below.stop();
        }
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        // Hero at index 0 is never popped; one finishing activity is popped per call, and the next
        // round takes any other.
        if (stack.size() > 1 && top.get().isFinishing()) {
            top.pause();
            stack.remove(top);
            // The one below restarts and resumes before the finished one stops and is destroyed,
            // again the device's order.
            stack.get(stack.size() - 1).restart().resume();
            top.stop().destroy();
            System.out.println("  activity finished: " + top.get().getClass().getName());
        }
    }

    private <T> Class<? extends T> load(String name, Class<T> type) {
        // asSubclass throws ClassCastException when the named class is not a subclass of type.
        return ReflectionHelpers.loadClass(app.getClassLoader(), name).asSubclass(type);
    }

    private void report(Object result) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Moves logsSeen past every new item, printed or not.
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem l = logs.get(logsSeen);
            if (LOG_TAGS.contains(l.tag)) System.out.println("  log " + l.tag + ": " + l.msg);
        }
        for (; toastsSeen < shadowOf(app).getShownToasts().size(); toastsSeen++) {
            Object toast = Shadow.extract(shadowOf(app).getShownToasts().get(toastsSeen));
            // The toast's text is read from its shadow's text field.
            System.out.println("  toast: " + ReflectionHelpers.getField(toast, "text"));
        }
        // Only the latest dialog is checked: a new showing one prints its texts once, and if the
        // one printed has since closed, that prints once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            Map<View, String> texts = new LinkedHashMap<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog: " + texts.values());
            dialogSeen = dialog;
        } else if (dialogSeen != null && !dialogSeen.isShowing()) {
            System.out.println("  dialog closed");
            dialogSeen = null;
        }
        List<String> now = new ArrayList<>();
        Map<View, String> texts = new LinkedHashMap<>(); // the top screen's: those new in their view print
        collectTexts(stack.get(stack.size() - 1).get().getWindow().getDecorView(), texts);
        // A view's text prints when the view is new or its text differs from last time; textsSeen
        // is then replaced, so views gone from the screen are forgotten.
        texts.forEach((v, text) -> {
            if (!text.equals(textsSeen.get(v))) now.add(text);
        });
        textsSeen = texts;
        if (!now.isEmpty()) System.out.println("  shows: " + now);
        now.clear();
        if (!alarms.getScheduledAlarms().toString().equals(alarmsSeen)) { // the same alarms print once
            alarmsSeen = alarms.getScheduledAlarms().toString();
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                Intent i = shadowOf(a.operation).getSavedIntent();
                // Seconds until the alarm, rounded up: 1500 ms shows 2s, 1000 ms shows 1s; the
                // interval is shown in whole seconds, rounded down.
                now.add("in " + (a.getTriggerAtMs() - System.currentTimeMillis() + 999) / 1000 + "s "
                        + (a.interval > 0 ? "every " + a.interval / 1000 + "s " : "") + i + " " + i.getExtras());
            }
            System.out.println("  alarms: " + now);
            now.clear();
        }
        // Active notifications as id, title and text; the list prints whenever its string differs
        // from the one printed last.
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications()) {
            Bundle extras = n.getNotification().extras;
            now.add(n.getId() + " " + extras.getCharSequence("android.title") + ": " + extras.getCharSequence("android.text"));
        }
        if (!now.toString().equals(notificationsSeen)) System.out.println("  notifications: " + (notificationsSeen = now.toString()));
        while (!callbacks.isEmpty()) System.out.println("  callback " + callbacks.remove(0));
        if (result != null) System.out.println("  = " + result);
    }

    private static void collectTexts(View v, Map<View, String> texts) {
        // Collects shown, non-empty TextViews in tree order; the LinkedHashMap keeps that order
        // for printing.
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) texts.put(v, ((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
