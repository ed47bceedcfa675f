package com.taldelor.api.dispatch;

import com.taldelor.api.bean.TaldelorRoom;

/**
 * Voice events that the dispatcher hands to the API implementation: the answer to a mic grab, a
 * talk ended by the server, and the talk target's room being left.
 */
interface EventSink {

    /**
     * The answer to a mic grab for target's room. requestId names the grab it answers.
     */
    void onTalkRequestResult(String appKey, String username, TaldelorRoom target, EventDispatcher.RoomSession session,
            long requestId, int code);

    /**
     * code is the result the server gave for ending the talk.
     */
    void onTalkInterrupted(int code);

    void onTalkTargetLeft(EventDispatcher.RoomSession session);
}
