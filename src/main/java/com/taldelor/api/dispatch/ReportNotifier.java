/*
 * Delivers a report result to each registered user listener on the notify handler, and skips
 * delivery if the request's future was cancelled. A listener that throws has its trace printed,
 * and the rest are still called.
 */
package com.taldelor.api.dispatch;

import com.taldelor.api.TaldelorUserListener;

final class ReportNotifier implements Runnable {

    private ReportFetch fetch;

    private int result;

    ReportNotifier(ReportFetch fetch, int result) {
        this.fetch = fetch;
        this.result = result;
    }

    @Override
    public void run() {
        if (!fetch.getFuture().isCancelled()) {
            for (TaldelorUserListener l : fetch.outer.userListeners) {
                try {
                    l.onReport(fetch.outer.appKey, fetch.outer.username, fetch.user, result);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
