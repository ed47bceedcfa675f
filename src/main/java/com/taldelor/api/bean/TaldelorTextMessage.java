/*
 * A message whose content is a text string. The text stays null until setText is called.
 */
package com.taldelor.api.bean;

/**
 * A text message.
 */
public class TaldelorTextMessage extends TaldelorMessage {

    private String text;

    public TaldelorTextMessage(String id, long time, TaldelorTargetable target, TaldelorUser sender) {
        super(id, time, target, sender);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
