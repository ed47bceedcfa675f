/*
 * Extends the chat-history command so that, once the base finish handling has run, a
 * HistoryNotifier carrying the list and result code is posted to the owning API's handler. The
 * target, cursor and direction are kept for that notifier to report back.
 */
package com.taldelor.api.dispatch;

import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.net.command.GetChatMsgHistoryCommand;

import java.util.ArrayList;

final class HistoryFetch extends GetChatMsgHistoryCommand {

    final TaldelorApiImpl outer;

    final TaldelorTargetable target;

    final String cursor;

    final boolean reverse;

    HistoryFetch(TaldelorApiImpl outer, TaldelorTargetable target, String cursor, boolean reverse) {
        this.outer = outer;
        this.target = target;
        this.cursor = cursor;
        this.reverse = reverse;
    }

    @Override
    public void finish(final ArrayList<TaldelorMessage> arrayList, final int result) {
        super.finish(arrayList, result);
        outer.handler.postAbs(new HistoryNotifier(this, arrayList, result));
    }

}
