// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxEditText: the text field the GL
// view passes text input through.
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;

public class Cocos2dxEditText extends EditText {
    public Cocos2dxEditText(Context context) {
        super(context);
    }
}
