package com.taldelor.api.media;

/**
 * Receives a talk's events on the talk's own thread: one onTalkStart, the voice in whole 20 ms
 * frames of 8 kHz 16-bit mono PCM, then one onTalkStop (err is null unless recording failed).
 */
public interface VoiceTalkCallback {

    void onTalkStart(TalkSession session);

    /**
     * len bytes from offset make one 20 ms frame; at 8 kHz 16-bit mono that is 160 samples, or 320
     * bytes.
     */
    void onVoiceData(TalkSession session, byte[] data, int offset, int len, long durationMs);

    void onTalkStop(TalkSession session, Exception err);
}
