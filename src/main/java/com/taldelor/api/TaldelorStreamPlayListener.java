package com.taldelor.api;

/**
 * Receives stream playback events.
 */
public interface TaldelorStreamPlayListener {

    /**
     * Start, progress and stop of one played stream, in that order.
     */
    void onPlayStart();

    void onPlaying(float progress);

    void onPlayStop();
}
