/*
 * Checks PlatformMgr's routing by module name. Before init a call answers an empty string and the
 * lifecycle hooks can be called. After init, a known module answers, an unknown name answers
 * empty, and AnyListening asks the modules in turn.
 */
package com.obdero.platform.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformMgrTest {
    @Test
    public void callsBeforeInitAnswerEmpty() {
        PlatformMgr mgr = new PlatformMgr();
        assertEquals("", mgr.call("Umeng", "GetCfg", "Key=k"));
        // Lifecycle calls before init, with a null bundle and null result data, must not throw.
        mgr.onCreate(null);
        mgr.onResume();
        mgr.onPause();
        mgr.onActivityResult(1, Activity.RESULT_OK, null);
    }

    @Test
    public void routesByModuleName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A value seeded in the online-config preferences makes GetCfg for k answer Value=v.
        activity.getSharedPreferences("umeng_online_config", 0).edit().putString("k", "v").commit();
        PlatformMgr mgr = new PlatformMgr();
        mgr.init(activity);

        assertEquals("Value=v", mgr.call("Umeng", "GetCfg", "Key=k"));
        assertEquals("", mgr.call("NoSuchModule", "GetCfg", "Key=k"));
        // AnyListening takes the first module's non-empty answer; nobody answers HookBack.
        assertEquals("Value=v", mgr.call("AnyListening", "GetCfg", "Key=k"));
        // A null argument string is accepted.
        assertEquals("", mgr.call("AnyListening", "HookBack", null));
    }
}
