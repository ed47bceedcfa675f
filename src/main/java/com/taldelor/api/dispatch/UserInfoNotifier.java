/*
 * Passes a fetched user and result code to every registered user listener on the notify handler,
 * unless the request's future was cancelled. A listener that throws has its trace printed, and the
 * others are still called.
 */
package com.taldelor.api.dispatch;

import com.taldelor.api.TaldelorUserListener;
import com.taldelor.api.bean.TaldelorUser;

final class UserInfoNotifier implements Runnable {

    private UserInfoFetch fetch;

    private TaldelorUser user;

    private int result;

    UserInfoNotifier(UserInfoFetch fetch, TaldelorUser user, int result) {
        this.fetch = fetch;
        this.user = user;
        this.result = result;
    }

    @Override
    public void run() {
        if (!fetch.getFuture().isCancelled()) {
            for (TaldelorUserListener l : fetch.outer.userListeners) {
                try {
                    l.onGetUser(fetch.outer.appKey, fetch.outer.username, user, result);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
