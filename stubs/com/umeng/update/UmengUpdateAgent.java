// Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent): no Umeng server, so the
// newest version is read from the local store (shared preferences "umeng_update", int
// "version_code"); only a newer one than the installed versionCode is "downloaded", reported to
// the download listener on the main thread. By default nothing is stored: no update is found.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public class UmengUpdateAgent {
    private static final String TAG = "UmengUpdateAgent";
    private static final int DOWNLOAD_COMPLETE_SUCCESS = 1;
    private static boolean sUpdateOnlyWifi = true;
    private static UmengDownloadListener sDownloadListener;

    /**
     * Only logged: unlike the SDK, this never limits updates to wifi.
     */
    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
        sUpdateOnlyWifi = updateOnlyWifi;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        sDownloadListener = listener;
    }

    public static void update(Context context) {
        int latest = context.getSharedPreferences("umeng_update", 0).getInt("version_code", 0);
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            installed = 0;
        }
        Log.d(TAG, "update: installed " + installed + ", latest " + latest + ", only wifi " + sUpdateOnlyWifi);
        final UmengDownloadListener listener = sDownloadListener;
        if (latest <= installed || listener == null) {
            return;
        }
        final String file = new File(context.getCacheDir(), "update_" + latest + ".apk").getPath();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnDownloadStart();
                listener.OnDownloadUpdate(100);
                listener.OnDownloadEnd(DOWNLOAD_COMPLETE_SUCCESS, file);
            }
        });
    }
}
