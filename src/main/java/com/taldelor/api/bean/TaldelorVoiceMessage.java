/*
 * A voice message; the recorded stream, duration and download URL are set after construction, so
 * each starts unset.
 */
package com.taldelor.api.bean;

import java.io.ByteArrayOutputStream;

/**
 * A voice message: the recorded data while sending, the download URL once uploaded or received.
 */
public class TaldelorVoiceMessage extends TaldelorMessage {

    private long duration;

    private ByteArrayOutputStream voiceData;

    private String downloadUrl;

    public TaldelorVoiceMessage(String id, long time, TaldelorTargetable target, TaldelorUser sender) {
        super(id, time, target, sender);
    }

    public long getDuration() {
        return duration;
    }

    /**
     * When VoiceManager sets it, the duration is in milliseconds, worked out from the byte count.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public ByteArrayOutputStream getVoiceData() {
        return voiceData;
    }

    /**
     * The stream itself is stored, not copied, so later writes to it show up here.
     */
    public void setVoiceData(ByteArrayOutputStream voiceData) {
        this.voiceData = voiceData;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
