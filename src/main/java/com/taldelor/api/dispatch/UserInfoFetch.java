/*
 * User-info command built on the API's HTTP queue. When the base handling of a result finishes, it
 * posts a UserInfoNotifier with the user and result code to the API handler.
 */
package com.taldelor.api.dispatch;

import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.net.command.UserInfoCommand;

final class UserInfoFetch extends UserInfoCommand {

    final TaldelorApiImpl outer;

    UserInfoFetch(TaldelorApiImpl taldelorApiImpl, AbsHttpQueue httpQueue) {
        super(httpQueue);
        this.outer = taldelorApiImpl;
    }

    @Override
    public void onUserInfo(final TaldelorUser user, final int result) {
        super.onUserInfo(user, result);
        outer.handler.postAbs(new UserInfoNotifier(this, user, result));
    }

}
