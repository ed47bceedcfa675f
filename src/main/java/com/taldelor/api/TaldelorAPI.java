/*
 * Declares only the contract for login state, rooms, messages and history, voice talk, stream
 * playback, user profiles and downloads. Some requests return a TaldelorRequestFuture, while
 * others return nothing. Login, room, chat and user listeners each have add, remove and remove-all
 * methods.
 */
package com.taldelor.api;

import android.graphics.Bitmap;

import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.TaldelorRequestFuture;

import java.io.IOException;
import java.io.InputStream;

/**
 * Taldelor chat-room API: login, rooms, messages, live voice, history, users and downloads.
 */
public interface TaldelorAPI {

    String getUsername();

    String getAppKey();

    void login();

    void logout();

    /**
     * Reports the current login state; login and logout change it.
     */
    boolean isOnline();

    Object getUserState(String flag);

    void addLoginListener(TaldelorLoginListener l);

    void removeLoginListener(TaldelorLoginListener l);

    void removeAllLoginListener();

    void enterRoom(TaldelorRoom room);

    void leaveRoom(TaldelorRoom room);

    /**
     * Returns a future for the requested page instead of a list.
     */
    TaldelorRequestFuture getRoomList(int pageNo);

    void getRoomUserList(TaldelorRoom room, int pageNumber);

    void addRoomListener(TaldelorRoomListener l);

    void removeRoomListener(TaldelorRoomListener l);

    void removeAllRoomListener();

    void sendMessageToTarget(TaldelorMessage msg);

    /**
     * msgId, maxAmount and backward choose the starting message, the count and the direction of
     * the history page.
     */
    TaldelorRequestFuture getHistoryMessage(TaldelorTargetable target, String msgId, int maxAmount,
            boolean backward);

    /**
     * Returns a boolean, so the caller learns at once whether talking started.
     */
    boolean startTalkTo(TaldelorTargetable target, WhineMode mode, boolean toRoom, long durOrNegtive);

    void stopTalk();

    void setMute(boolean shouldMute);

    void startPlayStream(InputStream di, TaldelorStreamPlayListener listener);

    void stopPlayStream();

    void addChatListener(TaldelorChatListener l);

    void removeChatListener(TaldelorChatListener l);

    void removeAllChatListener();

    TaldelorRequestFuture getUserInfo(TaldelorUser user);

    /**
     * Sends the avatar bitmap along with the user's changed fields.
     */
    TaldelorRequestFuture modifyUserInfo(TaldelorUser user, Bitmap avatar);

    TaldelorRequestFuture report(TaldelorUser reportTarget, int reportType, String reportContent,
            TaldelorMessage reportMsg);

    void addUserListener(TaldelorUserListener l);

    void removeUserListener(TaldelorUserListener l);

    void removeAllUserListener();

    /**
     * The only method declared to throw IOException, so callers must handle it.
     */
    TaldelorRequestFuture downloadRes(String downloadUrl, String filePath,
            TaldelorProgressListener listener) throws IOException;
}
