package com.taldelor.api.bean;

/**
 * A message to or from a target. The record id ("n" + index, or "o" + message id) is set once the
 * server has stored the message.
 */
public class TaldelorMessage {

    private final String id;

    private final long time;

    private final TaldelorTargetable target;

    private final TaldelorUser sender;

    /**
     * Null until the server has stored the message. This is the only field that changes after
     * construction.
     */
    private String recordID;

    public TaldelorMessage(String id, long time, TaldelorTargetable target, TaldelorUser sender) {
        this.id = id;
        this.time = time;
        this.target = target;
        this.sender = sender;
    }

    public TaldelorTargetable getTarget() {
        return target;
    }

    public TaldelorUser getSender() {
        return sender;
    }

    public String getRecordID() {
        return recordID;
    }

    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }
}
