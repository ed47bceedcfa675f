/*
 * Checks UiUtil's single loading dialog and its toast on a plain activity. showLoading keeps at
 * most one dialog: a call while one is showing creates no new one. hideLoading or a cancel lets
 * the next call build a fresh dialog.
 */
package com.obdero.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UiUtilTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loadingDialogShowsOnceUntilHidden() {
        UiUtil.showLoading(activity, "Loading");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The text lands in the layout's progress_text view.
        assertEquals("Loading", ((TextView) dialog.findViewById(R.id.progress_text)).getText().toString());

        UiUtil.showLoading(activity, "Again");
        // No second dialog is created while the first one is showing.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        UiUtil.hideLoading();
        assertFalse(dialog.isShowing());
        // After hideLoading, the next call shows a dialog again.
        UiUtil.showLoading(activity, "Next");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        UiUtil.hideLoading();
    }

    @Test
    public void cancelledDialogAllowsTheNextOne() {
        UiUtil.showLoading(activity, "Loading");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling takes a different path from hideLoading. Its effects are delivered through
        // the main looper, which is idled before the next call.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        UiUtil.showLoading(activity, "Next");
        // A fresh dialog shows that the cancel released the one that was kept.
        assertTrue(dialog != ShadowDialog.getLatestDialog());
        UiUtil.hideLoading();
    }

    @Test
    public void toastShowsOnUiThread() {
        UiUtil.showToast(activity, "Hello");
        // showToast posts to the UI thread, so nothing appears until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }
}
