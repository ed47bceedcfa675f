// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxGLSurfaceView: a GLSurfaceView
// whose renderer is the engine stand-in; keys go to the renderer on the GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private Cocos2dxRenderer mRenderer;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mRenderer = renderer;
        setRenderer(mRenderer);
    }

    // No native game reads text input, so the field is not wired.
    public void setTextField(Cocos2dxEditText editText) {
    }

    // Callers run this on the GL thread (queueEvent), where the game handles its keys.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed, while the engine's view handles only back and menu.
        mRenderer.handleKeyDown(keyCode);
        return true;
    }
}
