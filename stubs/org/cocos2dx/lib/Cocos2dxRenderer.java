// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxRenderer: no native game behind it,
// so frames draw nothing and keys handed to the game are logged (tag Cocos2dxRenderer).
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "Cocos2dxRenderer";

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    public void handleKeyDown(int keyCode) {
        Log.d(TAG, "handleKeyDown: " + keyCode + " on " + Thread.currentThread().getName());
    }
}
