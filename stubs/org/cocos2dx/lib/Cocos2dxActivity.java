// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity: the plain Activity the
// game's launcher extends; the engine's native path setup is not run.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    protected void setPackageName(String packageName) {
        Log.d(TAG, "setPackageName: " + packageName);
    }
}
