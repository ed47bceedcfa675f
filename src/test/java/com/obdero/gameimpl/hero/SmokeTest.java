package com.obdero.gameimpl.hero;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appName() {
        assertEquals("Hero", RuntimeEnvironment.getApplication().getString(com.ucube.gamed9.ifh.R.string.app_name));
    }
}
