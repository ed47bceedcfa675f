package com.taldelor.api.absl;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The application's context as the library sees it.
 */
public class AbsContext extends ContextWrapper {

    public AbsContext(Context context) {
        super(context);
    }

    /**
     * The base context this wrapper was built around.
     */
    public Context getContext() {
        return getBaseContext();
    }
}
