/*
 * Plays AMR files through an 8 kHz mono 16-bit AudioTrack and reports progress to a
 * PlaybackListener. play() builds a PlayTask on the caller's thread, which creates the track and
 * opens the file. It then posts the task to a HandlerThread at audio priority, where run() reads,
 * decodes and writes frames until input ends, stop() cancels it, or no frames arrive for 20
 * seconds. Status goes back as message codes 0 to 3 through a Handler bound to the constructing
 * thread's Looper, which calls the listener.
 */
package com.weldazo.audio.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.weldazo.audio.player.AmrCodec;
import com.weldazo.image.util.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 描述： audio for play
 */
public class AudioPlayer {

    public static final String TAG = AudioPlayer.class.getSimpleName();
    private Handler handler;
    private PlaybackListener listener;
    private PlayHandler worker;

    private static Timer timer = new Timer("Play-Time");

    private static AudioPlayer instance = new AudioPlayer();
    public static AudioPlayer getInstance()
    {
        return instance;
    }

    public AudioPlayer() {
        synchronized (this) {
            // Built without a Looper, so it binds to the constructing thread's Looper and listener
            // calls run there. Codes are 0 start, 1 progress with a float "position" in the
            // Bundle, 2 complete and 3 error; with no listener set they are dropped.
            handler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    if (listener != null) {
                        switch (msg.what) {
                            case 0:
                                listener.onStart();
                                break;
                            case 1:
                                listener.onProgress(msg.getData().getFloat("position"));
                                break;
                            case 2:
                                listener.onComplete();
                                break;
                            case 3:
                                listener.onError();
                                break;
                        }
                    }
                }
            };
            if (worker == null) {
                // Tasks run one at a time here: handleMessage calls run() directly, so a task
                // posted during playback starts only after the current one ends.
                HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_AUDIO);
                handlerThread.start();
                worker = new PlayHandler(handlerThread.getLooper());
            }
        }
    }

    private PlayTask createTask(File file, boolean isWait) {
        return new PlayTask(null, file, isWait);
    }

    /**
     * The PlayTask constructor runs on the caller's thread, so the track is created, onStart is
     * posted and the file is opened before the worker starts the task; an empty path only logs.
     */
    public void play(String path, boolean isWait) {
        if (!TextUtils.isEmpty(path)) {
            PlayTask p = createTask(new File(path), isWait);
            Message msg = new Message();
            msg.what = 0;
            // stop() reaches only this newest task; a task already playing is not cancelled and
            // keeps running.
            worker.task = p;
            msg.obj = p;
            worker.sendMessage(msg);
        } else {
            Logger.error(TAG, "play file path is empty.");
        }

    }

    public void stop() {
        worker.clearTask();
    }

    class PlayHandler extends Handler {
        PlayTask task = null;

        public PlayHandler(Looper looper) {
            super(looper);
        }

        public void clearTask() {
            if (task != null) {
                task.cancel();
                task = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    PlayTask t = (PlayTask) (msg.obj);
                    t.run();
                    break;
            }
        }
    }

    class PlayTask implements Runnable {

        /**
         * Cleared only by cancel(), which suppresses the onComplete message sent from run()'s
         * finally block.
         */
        boolean callbackEnabled = true;
        /**
         * Set by cancel(), by a failed open in the constructor, or by the 20-second auto-stop
         * timer.
         */
        boolean stopped = false;
        AudioTrack track;
        AudioCodec codec;
        FrameFile stream;
        File file;
        private TimerTask stopTimer;

        public PlayTask(Context context, File playFile, boolean isWait) {

            int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = createAudioTrack(bufferSize);
            // Posted before the open, so a failed open yields onStart, then onError, then
            // onComplete, because run() finds the task already stopped and goes straight to its
            // finally block.
            handler.sendEmptyMessage(0);

            file = playFile;

            if (codec == null) {
                codec = new AmrCodec();
            }

            // A missing file or a NullPointerException from open() stops the task and posts code
            // 3; stream then stays null, which release() accepts.
            try {
                stream = codec.open(playFile, "r", isWait);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                stopped = true;
                handler.sendEmptyMessage(3);
            } catch (NullPointerException npe) {
                Logger.error(TAG, "file not found");
                stopped = true;
                handler.sendEmptyMessage(3);
            }

        }

        @Override
        public void run() {
            try {

                // Each frame decodes to 160 samples of out: 5 frames read give 5 * 160 = 800
                // samples, 0.1 s at 8000 Hz, and 81920 samples hold 512 frames.
                short[] out = new short[81920];
                byte[] buffer = new byte[256];

                track.play();
                // lastPos of -1 differs from any real position, so progress is reported on the
                // first pass.
                float lastPos = -1;
                int endCount = 3;

                boolean isEnd = false;

                Logger.debug(TAG, "start play");
                // result[0] is the frame count: positive means frames in buffer, 0 none yet,
                // negative the end; after a negative count no further reads are made.
                int[] result = new int[2];

                while (!stopped) {
                    // Playback head frames divided by the sample rate give seconds played.
                    float pos = track.getPlaybackHeadPosition() * 1.0f / track.getPlaybackRate();
                    if (lastPos != pos) {
                        if (!stopped) {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putFloat("position", pos);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                            lastPos = pos;
                        }
                    }

                    try {
                        if (!isEnd && result[0] >= 0) {
                            result = stream.readFrame(buffer, 0, buffer.length);
                        }
                    } catch (EOFException eof) {
                        result[0] = -1;
                        isEnd = true;
                    } catch (IOException e) {
                        result[0] = -1;
                        isEnd = true;
                    }

                    if (result[0] > 0) {
                        try {
                            // A decode or write failure leaves the loop; the finally block still
                            // cleans up and reports completion.
                            codec.decode(buffer, out, 0, result[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        try {
                            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                                track.play();
                            // New data cancels any pending auto-stop.
                            if (stopTimer != null) {
                                stopTimer.cancel();
                                timer.purge();
                                stopTimer = null;
                            }
                            track.write(out, 0, result[0] * 160);
                        } catch (Exception e) {
                            Logger.error(TAG, e.getMessage() + "");
                            break;
                        }
                        try {
                            track.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else {
                        // No frame yet: pause the track and, if none is pending, schedule a stop
                        // 20 s out; each new frame cancels it, so playback ends after 20 s without
                        // new data.
                        if (result[0] == 0) {
                            Logger.debug(TAG, "pause " + result[0] + " " + isEnd);
                            if (track.getPlayState() != AudioTrack.PLAYSTATE_PAUSED)
                                track.pause();
                            if (stopTimer == null) {
                                stopTimer = new TimerTask() {
                                    @Override
                                    public void run() {
                                        stopped = true;
                                    }
                                };
                                timer.schedule(stopTimer, 20 * 1000); //20s 后结束播放

                            }


                            try {
                                synchronized (PlayTask.this) {
                                    // wait() must hold the monitor of PlayTask.this or it throws
                                    // IllegalMonitorStateException; the 10 ms timeout makes it a
                                    // short pause before polling again.
                                    wait(10L);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        } else if (result[0] < 0) {
                            // Each pass after input ends with the position as last reported spends
                            // one of endCount and waits 10 ms; starting at 3 it goes 2, 1, 0, -1,
                            // so the fourth such pass breaks out. A changed position skips the
                            // countdown.
                            if (lastPos == pos) {
                                endCount--;
                                try {
                                    synchronized (PlayTask.this) {
                                        wait(10L);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                continue;
                            }
                        }

                    }
                    if (endCount >= 0) {
                        continue;
                    }
                    break;
                }

            } catch (Exception e) {
                Logger.error(TAG, "" + e.getMessage());
            } finally {
                if (stopTimer != null) {
                    stopTimer.cancel();
                    timer.purge();
                    stopTimer = null;
                }
                // release() runs while the track is still initialized, so it can flush and stop it
                // before the release below.
                release(track, stream);
                // The task is done with its track; a later cancel() finds it released.
                track.release();

                // A stop() arriving before this point suppresses onComplete.
                if (callbackEnabled) {
                    handler.sendEmptyMessage(2);
                } else {
                    Logger.debug(TAG, "stop without callback");
                }
                Logger.debug(TAG, "stop..play");
            }

        }

        /**
         * Runs on stop()'s thread: it sets the flags run() checks, closes the stream and stops the
         * track at once; run()'s finally block still releases the track, also for a task cancelled
         * before it started.
         */
        public void cancel() {
            stopped = true;
            callbackEnabled = false;
            release(track, stream);
        }

        /**
         * Accepts null arguments; a close failure is only logged.
         */
        void release(AudioTrack audioTrack, FrameFile input) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A released track can no longer be stopped.
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.flush();
                audioTrack.stop();
            }
        }
    }


    /**
     * Streaming track on STREAM_MUSIC sized at four times the minimum buffer.
     */
    AudioTrack createAudioTrack(int bufferSize) {
        AudioTrack realPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4 * bufferSize, AudioTrack.MODE_STREAM);
        Logger.debug(TAG, "buffer size : " + bufferSize);
        return realPlayer;
    }


    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

}
