/*
 * Report command that, after the base completion handling, posts a ReportNotifier with the result
 * code to the API handler. It keeps the reported user so that notification can name it.
 */
package com.taldelor.api.dispatch;

import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.net.command.ReportCommand;

final class ReportFetch extends ReportCommand {

    final TaldelorApiImpl outer;

    final TaldelorUser user;

    ReportFetch(TaldelorApiImpl outer, TaldelorUser user) {
        this.user = user;
        this.outer = outer;
    }

    @Override
    public void onReported(int result) {
        super.onReported(result);
        outer.handler.postAbs(new ReportNotifier(this, result));
    }
}
