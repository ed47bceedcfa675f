/*
 * Background task that makes the device registration call and then posts its outcome to the API's
 * handler. On success it records the appKey-username pair as registered in the given preferences.
 * In every case it then clears the API's registering flag, so a later login can try again.
 */
package com.taldelor.api.dispatch;

import android.content.SharedPreferences;

final class RegMachineTask implements Runnable {

    final TaldelorApiImpl outer;

    final SharedPreferences preferences;

    RegMachineTask(TaldelorApiImpl outer, SharedPreferences preferences) {
        this.outer = outer;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        final boolean success = outer.sendRegMachine();
        outer.handler.postAbs(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(outer.appKey + "-" + outer.username, true);
                    editor.commit();
                }

                synchronized (this) {
                    outer.registering = false;
                }
            }
        });

    }

}
