/*
 * Checks how DbgUidUtil.getDbgUid reads a debug uid from a text file in external storage. A file
 * whose first line is "testuid.42" yields that line, and a toast is posted that the test reads
 * after running the main looper. No file, a "user.42" file and a "testuid.123456789" file each
 * yield null. Each test writes its files through writeUidFile before calling the util.
 */
package com.obdero.platform.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class DbgUidUtilTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void writeUidFile(String text) throws Exception {
        // The file goes straight into the external storage root, and mkdirs creates that root
        // first because FileWriter throws if the parent directory is missing.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "d9_dbg_uid.txt"))) {
            w.write(text);
        }
    }

    @Test
    public void testUidFromFirstLine() throws Exception {
        // Only the text before the first newline is expected back; the "ignored" line must not
        // leak into the uid.
        writeUidFile("testuid.42\nignored\n");
        assertEquals("testuid.42", DbgUidUtil.getDbgUid(activity));
        // The toast is read only after the main looper has run its queued work, so any toast
        // posted through it has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        // The code toasts "Error" when it found a debug uid.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinesAreRefused() throws Exception {
        // This test has written no file yet, so this call covers the case where no file exists.
        assertNull(DbgUidUtil.getDbgUid(activity));
        writeUidFile("user.42");
        assertNull(DbgUidUtil.getDbgUid(activity));
        writeUidFile("testuid.123456789");
        assertNull(DbgUidUtil.getDbgUid(activity));
    }
}
