/*
 * Checks that this package's UiUtil shows a ProgressDialog with the given message, keeps that one
 * dialog while it is showing, and dismisses it on hideLoading.
 */
package com.obdero.platform.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiUtilTest {
    @Test
    public void progressDialogShowsOnceUntilHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtil.showLoading(activity, "Logging in");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The message is read from the ProgressDialog's shadow.
        assertEquals("Logging in", shadowOf(dialog).getMessage().toString());
        UiUtil.showLoading(activity, "Again");
        // The second call reuses the dialog that is showing instead of creating another.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        UiUtil.hideLoading();
        assertFalse(dialog.isShowing());
    }
}
