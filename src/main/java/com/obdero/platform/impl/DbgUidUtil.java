/*
 * Reads a debug user id from the first line of d9_dbg_uid.txt at the external storage root. If the
 * line matches the accepted form, it shows a short toast and returns the line; otherwise it
 * returns null. Missing files and read errors also yield null.
 */
package com.obdero.platform.impl;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DbgUidUtil {

    public static String getDbgUid(final Activity activity) {
        String dbgUid = null;
        try {
            String fileName = Environment.getExternalStorageDirectory() + "/d9_dbg_uid.txt";
            File uidFile = new File(fileName);
            // isFile already implies the file exists.
            if (uidFile.isFile() && uidFile.exists()) { // 判断文件是否存在
                InputStreamReader read = new InputStreamReader(new FileInputStream(uidFile));
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = bufferedReader.readLine();
                // Only the first line is used; closing the reader also closes the underlying
                // stream.
                read.close();
                // Together with the 8-character prefix, the length bounds allow lines of 9 to 14
                // characters; for example, "testuid.42" has length 10 and passes.
                if (lineTxt != null && (lineTxt.length() > 5) && (lineTxt.length() < 15) && lineTxt.startsWith("testuid.")) {
                    // The toast is posted to the UI thread because the caller's thread is unknown.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dbgUid = lineTxt;
                }
            }
        } catch (Exception e) {
        }

        Log.d("Platform.dbguid", "Got:" + dbgUid);
        return dbgUid;
    }
}
