/*
 * Runs on the API's notify handler and hands a finished history fetch to every registered chat
 * listener, unless the fetch's future was cancelled. The fetch supplies app key, username, target,
 * cursor and direction. A listener that throws has its trace printed, and the loop goes on.
 */
package com.taldelor.api.dispatch;

import com.taldelor.api.TaldelorChatListener;

import java.util.ArrayList;

final class HistoryNotifier implements Runnable {

    private HistoryFetch fetch;

    private ArrayList list;

    private int result;

    HistoryNotifier(HistoryFetch fetch, ArrayList list, int result) {
        this.fetch = fetch;
        this.list = list;
        this.result = result;
    }

    @Override
    public void run() {
        if (!fetch.getFuture().isCancelled()) {
            for (TaldelorChatListener l : fetch.outer.chatListeners) {
                try {
                    l.onGetHistoryMessages(fetch.outer.appKey, fetch.outer.username, fetch.target, fetch.cursor, list, fetch.reverse, result);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
