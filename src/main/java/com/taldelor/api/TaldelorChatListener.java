/*
 * Callbacks for chat operations, each naming the account by app key and username. Sending,
 * stopping a talk and fetching history report an int result code; receiving a message and starting
 * a talk do not.
 */
package com.taldelor.api;

import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;

import java.util.List;

/**
 * Receives message results: sent and received messages, talks and history.
 */
public interface TaldelorChatListener {

    void onSendMessage(String appKey, String username, TaldelorMessage msg, int resultCode);

    /**
     * VoiceManager calls this on its handler's thread when a live room talk ends, passing a voice
     * message from the speaker to the room.
     */
    void onReceiveMessage(String appKey, String username, TaldelorMessage msg);

    void onStartTalkTo(String appKey, String username, TaldelorTargetable target, WhineMode mode,
            boolean toRoom);

    void onStopTalkTo(String appKey, String username, TaldelorTargetable target, WhineMode mode,
            boolean toRoom, TaldelorVoiceMessage msg, long duration, int resultCode);

    void onGetHistoryMessages(String appKey, String username, TaldelorTargetable target, String msgId,
            List<TaldelorMessage> lst, boolean backward, int resultCode);
}
