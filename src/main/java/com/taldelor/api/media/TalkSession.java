package com.taldelor.api.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.taldelor.api.utils.Log;

import java.io.IOException;

/**
 * The microphone talk: one at a time, on its own thread. The voice is 8 kHz 16-bit mono PCM,
 * handed to the callback in whole 20 ms frames of 320 bytes (one a call, up to five in room
 * mode), after the whine mode's pitch and tempo. The holders carry the caller's state of the
 * talk (target, sender, talk id, message...) as plain objects.
 */
public class TalkSession {

    public static final int SAMPLE_RATE = 8000;

    /** 20 ms of voice. */
    public static final int FRAME_BYTES = 320;

    /** Frames a room chunk carries at most. */
    static final int ROOM_CHUNK_FRAMES = 5;

    /** Talks shorter than this are discarded. */
    static final long MIN_DURATION = 200;

    private static final String TAG = "TalkSession";

    /**
     * Created eagerly. newTrack() reads the stream type from this instance.
     */
    private static TalkSession instance = new TalkSession();

    public static TalkSession getInstance() {
        return instance;
    }

    /**
     * A new streaming track for this voice format, on the set stream type; the players feed it.
     */
    static AudioTrack newTrack() {
        // The buffer is at least 3200 bytes (200 ms), or the platform minimum if that is larger.
        int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The stream type is read on every call, so setStreamType affects tracks made afterwards
        // by both players.
        return new AudioTrack(instance.getStreamType(), SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 10), AudioTrack.MODE_STREAM);
    }

    /**
     * Plain holders for the caller, never read here. Only message is reset, by start().
     */
    private Object target;
    private Object sender;
    private Object targetLeft;
    private Object talkId;
    private Object canceled;
    private Object whineMode;
    private Object message;
    private Object roomSession;

    private int streamType;
    private int pitch;
    private float tempo;
    private long maxDuration;
    private boolean roomMode;

    private VoiceTalkCallback callback;
    private boolean ready = true;
    /**
     * Written by the caller's thread and read by the talk thread on every loop.
     */
    private volatile boolean stopRequested = false;
    /**
     * Written only by the talk thread and read from others through getDuration().
     */
    private volatile long duration = 0;
    private volatile boolean discarded = false;

    // the settings the running talk started with
    private int talkPitch;
    /**
     * Copied in start(), so setters called during a talk apply only to the next one.
     */
    private float talkTempo;
    private long talkMaxDuration;
    private boolean talkRoomMode;

    /**
     * Starts a talk on a new thread; nothing is reported until setCallback() has been called.
     */
    public synchronized void start() {
        // Callers check isReady() first. start() does not, and two talks would share duration and
        // stopRequested.
        ready = false;
        stopRequested = false;
        // Cleared so the new thread waits for this talk's setCallback, not the previous one's.
        callback = null;
        message = null;
        duration = 0;
        discarded = false;
        talkPitch = pitch;
        talkTempo = tempo;
        talkMaxDuration = maxDuration;
        talkRoomMode = roomMode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                talk();
            }
        }, TAG).start();
    }

    /**
     * Asks the running talk to end and returns at once; the talk then reports onTalkStop.
     */
    public synchronized void stop() {
        // When no talk runs, nothing is set. start() clears the flag anyway.
        if (!ready) {
            stopRequested = true;
        }
    }

    /**
     * True when no talk runs: from start() until the talk's onTalkStop has been delivered it is
     * false.
     */
    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void setCallback(VoiceTalkCallback callback) {
        this.callback = callback;
        // Wakes the talk thread waiting in awaitCallback().
        notifyAll();
    }

    private synchronized VoiceTalkCallback awaitCallback() {
        while (callback == null) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                // Keeps waiting. Only a callback ends the wait, not an interrupt.
                Log.w(TAG, "interrupted while waiting for the callback");
            }
        }
        return callback;
    }

    private void talk() {
        VoiceTalkCallback cb = awaitCallback();
        Exception err = null;
        AudioRecord rec = null;
        try {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 10));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("microphone not available");
            }
            rec.startRecording();
        }
        catch (Exception e) {
            err = e;
        }

        // onTalkStart comes even when the microphone failed. err then reaches onTalkStop with no
        // voice in between.
        cb.onTalkStart(this);
        if (err == null) {
            try {
                capture(rec, cb);
            }
            catch (Exception e) {
                err = e;
            }
        }
        // Released on every path once created, including after a failed capture.
        if (rec != null) {
            try {
                rec.stop();
            }
            catch (Exception e) {
                Log.w(TAG, "stop: " + e);
            }
            rec.release();
        }
        // Talks under 200 ms (ten frames) are marked discarded. This is set before onTalkStop so
        // the callback sees it.
        discarded = duration < MIN_DURATION;
        Log.d(TAG, "talk end, " + duration + " ms" + (err != null ? ", " + err : ""));
        cb.onTalkStop(this, err);
        // ready turns true only after onTalkStop returns, so isReady() stays false inside the
        // callback.
        synchronized (this) {
            ready = true;
        }
    }

    /**
     * Reads the microphone until stop() or the maximum duration, handing on whole frames.
     */
    private void capture(AudioRecord rec, VoiceTalkCallback cb) throws IOException {
        // Each frame is 20 ms, so 60000 ms allows 3000 frames. 0 or less means no limit.
        long maxFrames = talkMaxDuration > 0 ? talkMaxDuration / 20 : Long.MAX_VALUE;
        // 320 bytes per call, or 1600 in room mode.
        int chunkBytes = FRAME_BYTES * (talkRoomMode ? ROOM_CHUNK_FRAMES : 1);
        Whine whine = new Whine(talkPitch, talkTempo);
        byte[] in = new byte[FRAME_BYTES];
        // Room for every output sample of one read: 160 input samples divided by step, plus two
        // for rounding and the carried position. A step of 0.5 gives 322.
        short[] voice = new short[(int) (in.length / 2 / whine.step) + 2];
        byte[] chunk = new byte[chunkBytes];
        int filled = 0;
        long frames = 0;

        while (!stopRequested && frames < maxFrames) {
            // A read can return less than a frame. Samples are counted as n / 2, so an odd
            // trailing byte is ignored.
            int n = rec.read(in, 0, in.length);
            if (n < 0) {
                throw new IOException("microphone read error " + n);
            }
            int count = whine.process(in, n, voice);
            // Stops mid-read at the frame limit, and the rest of that read is dropped.
            for (int i = 0; i < count && frames < maxFrames; i++) {
                // Little-endian, low byte first, matching the recorded PCM.
                chunk[filled++] = (byte) voice[i];
                chunk[filled++] = (byte) (voice[i] >> 8);
                if (filled % FRAME_BYTES == 0) {
                    frames++;
                    // Room chunks go out at 5 frames, or earlier when the last allowed frame
                    // completes.
                    if (filled == chunkBytes || frames == maxFrames) {
                        deliver(cb, chunk, filled);
                        // A fresh array each time, since the callback may keep the one it was
                        // given.
                        chunk = new byte[chunkBytes];
                        filled = 0;
                    }
                }
            }
        }
        // whole frames only: less than 20 ms left over is dropped
        deliver(cb, chunk, filled - filled % FRAME_BYTES);
    }

    private void deliver(VoiceTalkCallback cb, byte[] chunk, int len) {
        if (len > 0) {
            // len is always a multiple of 320, and each frame counts 20 ms. So 1600 bytes give 100
            // ms.
            long ms = len / FRAME_BYTES * 20;
            // Only voice actually handed on counts toward duration.
            duration += ms;
            cb.onVoiceData(this, chunk, 0, len, ms);
        }
    }

    /**
     * Pitch and tempo by resampling: the voice is read at 2^(pitch/12) * (1 + tempo/100) times its
     * speed, higher and shorter for a factor over 1.
     */
    static final class Whine {
        /**
         * For example, pitch 12 with tempo 0 gives 2, an octave up in half the time. Pitch 0 with
         * tempo -50 gives 0.5, twice as long.
         */
        private final double step;
        // position of the next output sample, counted from the last sample of the previous read
        private double pos = 1;
        /**
         * The previous read's last sample, so interpolation spans the boundary between reads.
         */
        private int last = 0;

        Whine(int pitch, float tempo) {
            step = Math.pow(2, pitch / 12.0) * (1 + tempo / 100.0);
        }

        /**
         * Turns len bytes of little-endian PCM into samples in out; returns how many.
         */
        int process(byte[] in, int len, short[] out) {
            int n = len / 2;
            // A step of exactly 1 copies the samples through and leaves pos and last unchanged.
            if (step == 1) {
                for (int i = 0; i < n; i++) {
                    out[i] = (short) sample(in, i);
                }
                return n;
            }
            int count = 0;
            // sample k of this read is at position k + 1, the previous read's last at 0
            while (pos < n) {
                int k = (int) pos;
                double f = pos - k;
                // A position between 0 and 1 falls between the previous read's last sample and
                // this read's first.
                int a = k == 0 ? last : sample(in, k - 1);
                int b = sample(in, k);
                // Linear interpolation. For example, a = 100, b = 200 and f = 0.25 give 125.
                out[count++] = (short) (a + (b - a) * f);
                pos += step;
            }
            // An empty read leaves pos and last as they were.
            if (n > 0) {
                last = sample(in, n - 1);
                // Rebases pos on this read's last sample, which sits at 0 for the next read.
                pos -= n;
            }
            return count;
        }

        private static int sample(byte[] in, int i) {
            // The low byte is masked and the high byte sign-extended, which gives a signed 16-bit
            // sample.
            return (short) ((in[2 * i] & 0xFF) | (in[2 * i + 1] << 8));
        }
    }

    public void setStreamType(int streamType) {
        // Read by newTrack() each time a track is created, so it can change between plays.
        this.streamType = streamType;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setPitch(int pitch) {
        // Takes effect at the next start(). A running talk keeps the value it started with.
        this.pitch = pitch;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    /**
     * The longest talk in ms; 0 or less for none.
     */
    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setRoomMode(boolean roomMode) {
        this.roomMode = roomMode;
    }

    /**
     * Milliseconds of voice the current or last talk has handed on.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Whether the last talk was too short to keep.
     */
    public boolean isDiscarded() {
        return discarded;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getSender() {
        return sender;
    }

    public void setSender(Object sender) {
        this.sender = sender;
    }

    public Object getTargetLeft() {
        return targetLeft;
    }

    public void setTargetLeft(Object targetLeft) {
        this.targetLeft = targetLeft;
    }

    public Object getTalkId() {
        return talkId;
    }

    public void setTalkId(Object talkId) {
        this.talkId = talkId;
    }

    public Object getCanceled() {
        return canceled;
    }

    public void setCanceled(Object canceled) {
        this.canceled = canceled;
    }

    public Object getWhineMode() {
        return whineMode;
    }

    public void setWhineMode(Object whineMode) {
        this.whineMode = whineMode;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public Object getRoomSession() {
        return roomSession;
    }

    public void setRoomSession(Object roomSession) {
        this.roomSession = roomSession;
    }
}
