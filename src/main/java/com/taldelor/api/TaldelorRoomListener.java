/*
 * Callbacks for room operations, each naming the account by app key and username and ending in a
 * result code. The two list results also carry the page number they belong to.
 */
package com.taldelor.api;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;

import java.util.List;

/**
 * Receives room results: enter, leave, room list and room user list.
 */
public interface TaldelorRoomListener {

    void onEnterRoom(String appKey, String username, TaldelorRoom room, String chatToken, int resultCode);

    void onLeaveRoom(String appKey, String username, TaldelorRoom room, int resultCode);

    void onGetRoomList(String appKey, String username, int pageNumber, List<TaldelorRoom> lst, int resultCode);

    void onGetRoomUserList(String appKey, String username, TaldelorRoom room, int pageNumber,
            List<TaldelorUser> lst, int resultCode);
}
