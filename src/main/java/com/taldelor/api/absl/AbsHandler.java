package com.taldelor.api.absl;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the library's notifications on a looper's thread.
 */
public class AbsHandler extends Handler {

    public AbsHandler(Looper looper) {
        super(looper);
    }

    /**
     * Returns false when the runnable could not be queued, for example because the looper is
     * quitting.
     */
    public boolean postAbs(Runnable r) {
        return post(r);
    }
}
