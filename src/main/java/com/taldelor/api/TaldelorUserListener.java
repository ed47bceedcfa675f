/*
 * Callbacks for user events: a user gagged or ungagged in a room for a duration, and the result
 * codes of reporting, fetching and modifying a user.
 */
package com.taldelor.api;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;

/**
 * Receives user results: gag notices, reports, user info and profile changes.
 */
public interface TaldelorUserListener {

    void onGagged(String appKey, String username, TaldelorUser user, boolean gagged, TaldelorRoom room,
            long duration);

    void onReport(String appKey, String username, TaldelorUser user, int resultCode);

    void onGetUser(String appKey, String username, TaldelorUser user, int resultCode);

    void onModifyUser(String appKey, String username, TaldelorUser user, int resultCode);
}
