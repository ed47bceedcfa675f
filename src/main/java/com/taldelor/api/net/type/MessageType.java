package com.taldelor.api.net.type;

/**
 * Message payload types. The ordinal goes on the wire (packets, history, reports), so the order
 * must not change.
 */
public enum MessageType {
    EMT_TEXT, EMT_VOICEFILE, EMT_VOICEFILE_EX, EMT_PICEX, EMT_RICH_TEXT
}
