/*
 * Playback callbacks AudioPlayer posts through its Handler: start, position in seconds,
 * completion, error.
 */
package com.weldazo.audio.player;

public interface PlaybackListener {

    public void onProgress(float position);

    public void onStart();


    public void onComplete();
    public void onError();
}
