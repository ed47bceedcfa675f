/*
 * Profile-update command that, after the base handling, posts a UserModifyNotifier with the
 * updated user and result code to the API handler.
 */
package com.taldelor.api.dispatch;

import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.net.command.ModifyUserCommand;

final class UserModifyFetch extends ModifyUserCommand {

    final TaldelorApiImpl outer;

    UserModifyFetch(TaldelorApiImpl outer) {
        this.outer = outer;
    }

    @Override
    protected void onUserModified(final TaldelorUser user, final int result) {
        super.onUserModified(user, result);
        outer.handler.postAbs(new UserModifyNotifier(this, user, result));
    }

}
