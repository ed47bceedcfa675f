package com.taldelor.api.media;

import android.media.AudioTrack;

import com.taldelor.api.utils.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a stream of 8 kHz 16-bit mono PCM, one at a time, on its own thread, reporting start,
 * progress (the part of what the stream had available at the start) and stop to its listener.
 */
public class StreamPlayer {

    private static final String TAG = "StreamPlayer";

    /**
     * Created eagerly and shared by every caller.
     */
    private static StreamPlayer instance = new StreamPlayer();

    public static StreamPlayer getInstance() {
        return instance;
    }

    private StreamPlayCallback listener;
    private Playback current;

    public synchronized void setListener(StreamPlayCallback listener) {
        this.listener = listener;
    }

    /**
     * Callers stop() first. current is replaced here, and an earlier stream still playing is then
     * out of stop()'s reach.
     */
    public synchronized void play(InputStream in) {
        // The listener is captured now. A later setListener does not reach a stream already
        // playing.
        current = new Playback(in, listener);
        current.thread.start();
    }

    /**
     * Stops the stream playing and returns once its onPlayStop has been delivered (at once when
     * called from that stream's own callback).
     */
    public void stop() {
        Playback p;
        synchronized (this) {
            // Taken and cleared under the lock, so a second stop() or finished() finds nothing to
            // do.
            p = current;
            current = null;
        }
        if (p == null) {
            return;
        }
        // Set before closing, so the read failure the close causes is not logged as an error.
        p.stopped = true;
        // a read blocked on the stream ends when it is closed
        p.close();
        // Joining its own thread from a callback would never return.
        if (p.thread != Thread.currentThread()) {
            try {
                p.thread.join();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Clears current only while it is still this playback, so a newer play() is untouched.
     */
    private synchronized void finished(Playback p) {
        if (current == p) {
            current = null;
        }
    }

    private class Playback implements Runnable {
        final InputStream in;
        final StreamPlayCallback cb;
        final Thread thread;
        volatile boolean stopped = false;

        Playback(InputStream in, StreamPlayCallback cb) {
            this.in = in;
            this.cb = cb;
            thread = new Thread(this, TAG);
        }

        void close() {
            try {
                in.close();
            }
            catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }

        @Override
        public void run() {
            AudioTrack track = null;
            try {
                if (cb != null) {
                    cb.onPlayStart();
                }
                // Only what the stream has buffered right now. If that is 0, no progress is
                // reported at all.
                long total = in.available();
                track = TalkSession.newTrack();
                track.play();
                // 1600 bytes, which is 100 ms of voice.
                byte[] buf = new byte[TalkSession.FRAME_BYTES * 5];
                int have = 0;
                long played = 0;
                int n;
                while (!stopped && (n = in.read(buf, have, buf.length - have)) >= 0) {
                    have += n;
                    // whole samples only; an odd byte waits for its pair
                    int len = have & ~1;
                    // len is even, so the track only ever receives whole 16-bit samples.
                    track.write(buf, 0, len);
                    played += len;
                    if (have > len) {
                        // Moves the odd byte to the front, and the next read appends after it.
                        buf[0] = buf[len];
                    }
                    have -= len;
                    if (total > 0 && cb != null) {
                        // Played 800 of a total of 1600 gives 0.5. The value is capped at 1 when
                        // more arrives than was available.
                        cb.onPlaying(Math.min(1f, (float) played / total));
                    }
                }
            }
            catch (Exception e) {
                // Errors after stop() are expected from the closed stream.
                if (!stopped) {
                    Log.e(TAG, "play: " + e);
                }
            }
            finally {
                close();
                if (track != null) {
                    try {
                        track.stop();
                    }
                    catch (Exception e) {
                        Log.w(TAG, "stop: " + e);
                    }
                    track.release();
                }
                // current is cleared before onPlayStop, so a stop() or play() from the callback
                // sees no running stream.
                finished(this);
                if (cb != null) {
                    cb.onPlayStop();
                }
            }
        }
    }
}
