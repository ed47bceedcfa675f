/*
 * Calls the Umeng module through PlatformMgr's string interface after init on a plain activity. It
 * checks the logged analytics event, the online-config answer and the share action, and the toasts
 * init shows when a stored update version is found. Actions that return nothing answer "", and
 * lookups answer "Value=" followed by the value.
 */
package com.obdero.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obdero.platform.api.PlatformMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UmengTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private PlatformMgr initMgr() {
        PlatformMgr mgr = new PlatformMgr();
        mgr.init(activity);
        return mgr;
    }

    @Test
    public void actionsReachTheAnalytics() {
        PlatformMgr mgr = initMgr();
        // Event answers an empty string and logs the id to MobclickAgent.
        assertEquals("", mgr.call("Umeng", "Event", "Id=E7"));
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.equals("onEvent: E7")));
        // No online config stored: the value is empty.
        assertEquals("Value=", mgr.call("Umeng", "GetCfg", "Key=missing"));
        // Share also answers an empty string.
        assertEquals("", mgr.call("Umeng", "Share", "Desc=hello"));
    }

    @Test
    public void updateDownloadToasts() {
        // A version_code stored before init sends init down the update path. commit() writes it
        // synchronously, so init reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("umeng_update", 0).edit().putInt("version_code", 2).commit();
        initMgr();
        shadowOf(Looper.getMainLooper()).idle();
        // There are exactly two toasts: the one checked next, and the other shown last as the
        // latest.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("已经开始更新,请查看通知栏进度"));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
    }
}
