/*
 * Room-list command that, after the base handling of a page, posts a runnable to the API handler
 * that passes the rooms and result code to every room listener, unless the future was cancelled.
 * The page number is kept here because the command itself only receives the start offset, which is
 * page times 16. The API object is among those listeners, and its own callback is empty.
 */
package com.taldelor.api.dispatch;

import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.net.command.RoomListCommand;

import java.util.List;

final class RoomListFetch extends RoomListCommand {

    final int pageNum;

    final TaldelorApiImpl outer;

    RoomListFetch(TaldelorApiImpl taldelorApiImpl, String username, int pageNum) {
        this.outer = taldelorApiImpl;
        this.pageNum = pageNum;
    }

    @Override
    public void onRoomList(final List<TaldelorRoom> rooms, final int result) {
        super.onRoomList(rooms, result);
        outer.handler.postAbs(new Runnable() {
            @Override
            public void run() {
                if (!getFuture().isCancelled()) {
                    for (TaldelorRoomListener l : outer.roomListeners) {
                        try {
                            l.onGetRoomList(outer.appKey, outer.username, pageNum, rooms, result);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

}
