/*
 * Drives the Hero activity under Robolectric with a faked GLES version and checks its start-up:
 * the splash overlay, the exit without GLES 2, the analytics lifecycle calls, the back key
 * reaching the GL thread, and the exit on an emulator. Assertions find views by child index and
 * read ShadowLog lines by tag. Each check therefore depends on the order of the frame's children
 * and on exact log prefixes. The work that PlatformHero.setSplashGone starts runs only once the
 * main looper is idled.
 */
package com.obdero.gameimpl.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdero.platform.PlatformHero;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HeroTest {
    /** A Hero whose device reports the given GLES version (0x20000 for GLES 2). */
    public static ActivityController<Hero> controller(int glEsVersion) {
        // The activity is only built here, not created. The device configuration has to be on the
        // ActivityManager shadow before the caller moves on to create(), because create() alone is
        // already enough for a version-1 device to finish.
        ActivityController<Hero> c = Robolectric.buildActivity(Hero.class);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        shadowOf((ActivityManager) c.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        return c;
    }

    private static boolean logged(String tag, String msg) {
        // This is a prefix match, so a line with more text after msg, such as a key code or a
        // thread name, still counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(msg));
    }

    @Test
    public void splashCoversGameUntilSplashGone() {
        Hero hero = controller(0x20000).setup().get();
        // The first child of the content view is the frame, and its children stack in index order.
        // The splash at index 3 therefore lies over the black cover, the GL view and the text
        // input.
        ViewGroup frame = (ViewGroup) ((ViewGroup) hero.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof EditText);
        assertTrue(frame.getChildAt(1) instanceof Cocos2dxGLSurfaceView);
        ImageView black = (ImageView) frame.getChildAt(2);
        ImageView splash = (ImageView) frame.getChildAt(3);
        assertTrue(splash.getDrawable() != null);

        // The visibility changes are posted to the main looper; without idle() both views would
        // still be visible.
        PlatformHero.setSplashGone();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, black.getVisibility());
        assertEquals(View.GONE, splash.getVisibility());
        assertFalse(hero.isFinishing());
    }

    @Test
    public void withoutGles2TheActivityFinishes() {
        // 0x10000 is GLES 1, below the 0x20000 the game needs.
        assertTrue(controller(0x10000).create().get().isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheAnalytics() {
        // setup() goes through resume and pause() then pauses, so each SDK logs one onResume and
        // one onPause.
        controller(0x20000).setup().pause();
        assertTrue(logged("MobclickAgent", "onResume"));
        assertTrue(logged("TalkingDataGA", "onResume"));
        assertTrue(logged("MobclickAgent", "onPause"));
        assertTrue(logged("TalkingDataGA", "onPause"));
    }

    @Test
    public void backGoesToTheGameOnTheGlThread() throws Exception {
        Hero hero = controller(0x20000).setup().get();
        hero.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The key event is handed to the GL thread, which is a real thread. The log is polled for
        // up to 100 × 20 ms = 2 s rather than read once.
        for (int i = 0; i < 100 && !logged("Cocos2dxRenderer", "handleKeyDown"); i++) {
            Thread.sleep(20);
        }
        // The full message names the back key code and the GL thread, so the event ran there and
        // not on the caller's thread.
        assertTrue(logged("Cocos2dxRenderer", "handleKeyDown: " + KeyEvent.KEYCODE_BACK + " on GLThread"));
        assertFalse(hero.isFinishing());
    }

    @Test
    public void onAnEmulatorTheStartIsReportedAndTheGameExits() {
        // This is an emulator-style build fingerprint. It is set before setup() so that start-up
        // already sees it.
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:5.1/LMY48X/1:userdebug/test-keys");
        Hero hero = controller(0x20000).setup().get();
        assertTrue(logged("MobclickAgent", "onEvent: ON_SIMULATOR"));
        assertTrue(logged("TalkingDataGA", "onEvent: ON_SIMULATOR"));
        PlatformHero.setSplashGone();
        shadowOf(Looper.getMainLooper()).idle();
        // On an emulator, hiding the splash finishes the activity instead of leaving the game
        // running.
        assertTrue(hero.isFinishing());
    }
}
