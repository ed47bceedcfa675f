package com.taldelor.api.media;

/**
 * Receives StreamPlayer's events on the player's thread.
 */
public interface StreamPlayCallback {

    void onPlayStart();

    /**
     * progress runs from 0 to 1: the share played of what the stream had available at the start.
     */
    void onPlaying(float progress);

    void onPlayStop();
}
