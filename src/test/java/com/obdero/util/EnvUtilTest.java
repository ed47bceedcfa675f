/*
 * Checks EnvUtil.isSimulator against Robolectric's Build values. The default values must not count
 * as an emulator, while "ranchu" hardware or the "Android SDK built for x86" model must each count
 * on their own.
 */
package com.obdero.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class EnvUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hostIsNoEmulator() {
        assertFalse(EnvUtil.isSimulator(context));
    }

    @Test
    public void emulatorBuildsAreRecognised() {
        // The generic fingerprint is HeroTest's emulator start.
        ShadowBuild.setHardware("ranchu");
        assertTrue(EnvUtil.isSimulator(context));
        // Resetting clears the hardware set above, so the model check that follows stands on the
        // model value alone.
        ShadowBuild.reset();
        ShadowBuild.setModel("Android SDK built for x86");
        assertTrue(EnvUtil.isSimulator(context));
    }
}
