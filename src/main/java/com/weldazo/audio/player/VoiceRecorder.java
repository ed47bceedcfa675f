/*
 * Records 8 kHz mono 16-bit microphone audio and encodes it into an AMR file with a pitch and
 * tempo effect. start() claims a static idle flag and runs run() on a new thread. That thread
 * reads PCM chunks into a queue, and an inner EncodeTask thread drains the queue, encodes whole
 * 160-sample blocks, appends the output to the file and updates the VoiceMessage duration and the
 * listener. A frame with silent set marks the end: the encoder flushes leftover samples, appends a
 * trailer, and deletes clips of 200 ms or less. stopRecording() may be called by the caller, by
 * the read loop, or by the encoder when the frame limit is reached.
 */
package com.weldazo.audio.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.amr.codec.AmrCodecImpl;
import com.weldazo.chat.customerservice.AudioFrame;
import com.weldazo.message.model.MessageType;
import com.weldazo.message.model.VoiceMessage;
import com.weldazo.image.util.Logger;
import com.weldazo.image.util.StoragePaths;
import com.weldazo.image.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class VoiceRecorder implements Runnable {

    public static final String TAG = VoiceRecorder.class.getSimpleName();
    /**
     * At 8000 Hz a 160-sample block is 20 ms, which is one encoded frame.
     */
    static int sampleRate = 8000;
    /**
     * Set in run() to eight times the platform's minimum buffer size for this format.
     */
    static int bufferSize = 0;
    /**
     * Static, so it is shared by every instance; claim() clears it, and it is set again only at
     * the end of run().
     */
    private static boolean idle = true;
    /**
     * Gives the encoder a frame limit of 60200 / 20 + 20 = 3030 frames.
     */
    public static long maxDurationMs = 60200;

    Context context;
    private AudioRecord audioRecord;
    private RecorderListener listener;
    /**
     * Set once the encoded duration reaches 200 ms; it gates onRecordReady and all progress
     * callbacks.
     */
    boolean reachedMinDuration = false;
    /**
     * Written by the encoder thread and read by the record thread when it reports progress.
     */
    int encodedFrames = 0;
    int pitch = 0;
    float tempo = 0;
    boolean stopRequested = false;
    File outputFile;
    EncodeTask encodeTask;

    LinkedBlockingQueue<AudioFrame> frameQueue;
    private VoiceMessage voiceMessage = null;

    /**
     * pitch and tempo are handed to the codec's setEffect when encoding starts.
     */
    public VoiceRecorder(Context context, int pitch, float tempo) {
        this.context = context;
        this.pitch = pitch;
        this.tempo = tempo;
        voiceMessage = new VoiceMessage();
        voiceMessage.setType(MessageType.VOICE);
    }

    /**
     * Returns true only for the call that flips idle from true to false.
     */
    protected synchronized boolean claim() {
        boolean canRecord = false;
        if (VoiceRecorder.idle) {
            VoiceRecorder.idle = false;
            canRecord = true;
        }
        return canRecord;
    }


    public static boolean isIdle() {
        return VoiceRecorder.idle;
    }

    /**
     * Returns false without starting a thread when idle is already cleared.
     */
    public boolean start() {
        boolean successStart = false;
        if (!claim()) {
            successStart = false;
        } else {
            new Thread(this).start();
            successStart = true;
        }
        return successStart;
    }

    /**
     * If stop() throws, the recorder is released and nulled, which ends the read loop through its
     * audioRecord != null condition.
     */
    public synchronized void stopRecording() {
        stopRequested = true;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    //record thread
    public void run() {

        // Record thread. Any failure before the loop sets recordFailed, so the loop is skipped but
        // the end marker is still queued and cleanup still runs.
        boolean recordFailed = false;

        // The AudioRecord is created only if none exists, with a buffer eight times the minimum.
        if (audioRecord == null) {
            bufferSize = 8 * AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        }

        // A random UUID name gives each recording its own file in the voice directory.
        String tmpName = UUID.randomUUID().toString();
        File dir = StoragePaths.getVoiceDir();
        outputFile = new File(dir.getAbsoluteFile() + "/" + tmpName + ".amr");

        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }

        /*
         * 创建文件
		 */
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            recordFailed = true;
        }

        // The message points at the file and is stamped with the current time before any audio is
        // captured.
        getVoiceMessage().setFile(outputFile);
        getVoiceMessage().setDate(TimeUtil.currentUnixTime());
        getVoiceMessage().setSending(false);

        Logger.debug(TAG, "recorder is " + audioRecord);
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            recordFailed = true;
        }

		/*
         * 编码线程
		 */
        frameQueue = new LinkedBlockingQueue<AudioFrame>();
        // The encoder thread starts only after frameQueue exists, because it polls the queue right
        // away.
        encodeTask = new EncodeTask();
        new Thread(encodeTask).start();

        Logger.info(TAG, "开始录音");

        while (audioRecord != null && !recordFailed) {

            // The loop does not exit here: it stops the recorder and keeps reading, and exit comes
            // from a non-positive read or a nulled recorder.
            if (stopRequested) {
                stopRecording();
            }

            // 1800 samples is 225 ms at 8 kHz.
            short[] samples = new short[1800];

            int bufferReadResult;
            try {
                bufferReadResult = audioRecord.read(samples, 0, samples.length);
                Logger.debug(TAG, "send fr read count : " + bufferReadResult);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            // These error codes are negative, so they also trigger the break below; this switch
            // only records that the loop ended in failure.
            switch (bufferReadResult) {
                case AudioRecord.ERROR_BAD_VALUE:
                case AudioRecord.ERROR_INVALID_OPERATION:
                    recordFailed = true;
                    break;
            }

            if (bufferReadResult <= 0) {
                Logger.debug(TAG, "len is " + bufferReadResult + "< 0, break the loop");
                break;
            }

            AudioFrame frame = new AudioFrame(samples, 0, bufferReadResult);
            try {
                // The queue is unbounded, so put does not wait for the encoder.
                frameQueue.put(frame);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (reachedMinDuration && listener != null) {
                listener.onRecordProgress(getVoiceMessage(), encodedFrames,
                        (int) getVoiceMessage().getDuration());
            }
        }


        //send a finish signal
        AudioFrame frame = new AudioFrame(null, 0, 0);
        // The end marker has null samples; the encoder never copies samples from a silent frame.
        try {
            frame.silent = true;
            frameQueue.put(frame);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        stopRecording();

        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }

        Logger.info(TAG, "停止录音");

        // onRecordError comes from this thread, while onRecordFinish is still sent by the encoder.
        if (listener != null && recordFailed) {
            listener.onRecordError();
        }

        // idle is reset here, once the recorder has been released, so a new start() can claim it
        // while the encoder may still be writing.
        VoiceRecorder.idle = true;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * onRecordReady fires once at 200 ms; onRecordProgress can come from either thread;
     * onRecordCancel comes before onRecordFinish for discarded clips; onRecordFinish comes at the
     * end of encoding.
     */
    public interface RecorderListener {
        public void onRecordReady(VoiceMessage voiceMessage);

        public void onRecordProgress(VoiceMessage voiceMessage, int encodedFrames, int durationMs);

        public void onRecordCancel();

        public void onRecordFinish(VoiceMessage voiceMessage);

        public void onRecordError();
    }

    /**
     * Encoder loop. It consumes queued frames until the silent end marker arrives, then closes the
     * file and sends the final callbacks.
     */
    class EncodeTask implements Runnable {

        @Override
        public void run() {
            AmrCodec codec = new AmrCodecImpl();
            codec.setEffect(pitch, tempo);

            RandomAccessFile fout = null;

            try {
                // If the file cannot be opened, fout stays null; encoding and callbacks still run,
                // but nothing is written.
                fout = new RandomAccessFile(outputFile, "rw");
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] amrOut = new byte[16384];
            short[] amrInfo = null;
            int finished = 0;

            // Holds the samples left over past the last whole 160-sample block, always fewer than
            // 160.
            short[] tmp = new short[320];
            // Large enough for up to 159 leftover samples plus an 1800-sample frame: 159 + 1800 =
            // 1959.
            short[] send = new short[1960];
            boolean discard = false;
            int prevDataSize = 0;
            int curDataSize = 0;
            // Compared with maxFramesCount; at 20 ms per frame the limit is about 60.6 s.
            int totalFrames = 0;
            //最大的录音帧数
            int maxFramesCount = (int) (maxDurationMs / 20L) + 20;
            int totalWriteLength = 0;

            boolean recordFinish = false;
            //-------loop-------
            while (true) {

                // poll does not block; when the queue is empty, the branch below waits up to 15 ms
                // before trying again.
                AudioFrame frame = frameQueue.poll();
                if (frame != null) {

                    // Once the frame limit is reached, audio frames are dropped until the end
                    // marker arrives.
                    if (recordFinish && !frame.silent) {
                        Logger.debug(TAG, "throw data");
                        continue;
                    }

                    if (!frame.silent) {
                        try {
                            // Leftover samples from the previous round go in front of the new
                            // frame.
                            System.arraycopy(tmp, 0, send, 0, prevDataSize);
                            System.arraycopy(frame.samples, 0, send,
                                    prevDataSize, frame.length);

                            // Example: with no leftover and an 1800-sample frame, curDataSize is
                            // 1800, the new leftover is 40 and sendLen is 1760. Samples 1760 to
                            // 1799 move to tmp and 1760 samples (11 frames) are encoded. The next
                            // 1800-sample frame then gives 1840, a leftover of 80, and 1760 sent.
                            curDataSize = prevDataSize + frame.length;
                            prevDataSize = curDataSize % 160;
                            Logger.debug(TAG, "last data : " + prevDataSize);

                            int sendLen = curDataSize / 160
                                    * 160;

                            // keep the samples past the last full 160-sample block for the next round
                            if (prevDataSize != 0) {
                                if (curDataSize < 160) {
                                    System.arraycopy(send, 0, tmp, 0, prevDataSize);
                                } else {

                                    System.arraycopy(send, sendLen, tmp,
                                            0, prevDataSize);
                                    curDataSize -= prevDataSize;
                                }
                            }

                            // From its use here, amrInfo[0] is the count of frames produced and
                            // amrInfo[1] is the count of bytes written to amrOut.
                            amrInfo = codec.encode(send, 0, amrOut, curDataSize, 0, 0);

                            totalFrames += amrInfo[0];
                            // Hitting the limit stops the recorder and sets recordFinish, so later
                            // audio frames are ignored.
                            if (totalFrames - maxFramesCount >= 0) {
                                recordFinish = true;
                                Logger.debug(TAG, "isFinish : " + totalFrames);
                                stopRecording();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                        if (getVoiceMessage() != null) {
                            // Duration is frames times 20 ms; for example, 11 frames gives 220 ms.
                            getVoiceMessage().setDuration(totalFrames * 20);
                            Logger.debug(TAG, "time up : " + getVoiceMessage().getDuration());
                        }
                        encodedFrames += amrInfo[0];

                        try {
                            // fout is null when the file could not be opened; nothing is saved then
                            if (fout != null) {
                                fout.write(amrOut, 0, amrInfo[1]);
                                totalWriteLength += amrInfo[1];
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        //min duration 0.2s
                        if (!reachedMinDuration && getVoiceMessage().getDuration() >= 200) {
                            // onRecordReady fires only once, the first time the duration reaches
                            // 200 ms (10 frames).
                            if (listener != null) {
                                listener.onRecordReady(getVoiceMessage());
                            }
                            reachedMinDuration = true;
                        }

                        if (reachedMinDuration && listener != null) {
                            listener.onRecordProgress(getVoiceMessage(), encodedFrames,
                                    (int) getVoiceMessage().getDuration());
                        }

                    } else {

                        // The flush is skipped when the frame limit already ended the recording.
                        // Otherwise the leftover samples in tmp are encoded with the final
                        // argument set to 1.
                        if (!recordFinish) {
                            //flush the remaining samples
                            amrInfo = codec.encode(tmp, 0, amrOut,
                                    prevDataSize, 0, 1);
                            totalFrames += amrInfo[0];
                            if (totalFrames - maxFramesCount >= 0) {
                                Logger.debug(TAG, "isFinish last : " + totalFrames);
                                stopRecording();
                            }
                            int len = amrInfo[1];

                            if (getVoiceMessage() != null) {
                                getVoiceMessage().setDuration(totalFrames * 20);
                            }
                            encodedFrames += amrInfo[0];

                            try {
                                if (fout != null) {
                                    fout.write(amrOut, 0, len);
                                    totalWriteLength += len;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (reachedMinDuration && listener != null) {
                                listener.onRecordProgress(getVoiceMessage(), encodedFrames,
                                        (int) getVoiceMessage().getDuration());
                            }
                        }

                        // Clips of 200 ms (10 frames) or less are marked for discard, which
                        // triggers onRecordCancel and deletion of the file.
                        if (getVoiceMessage().getDuration() <= 200) {
                            discard = true;
                        }

                        // The loop breaks only after the end marker has been handled.
                        finished = 1;
                    }

                } else {

                    // Waits on the EncodeTask's own monitor with a 15 ms timeout; the wait never
                    // lasts longer than that.
                    synchronized (this) {
                        try {
                            this.wait(15);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (finished == 1) {
                    break;
                }

            }

            //-----循环结束-----
            Logger.debug(TAG, "send frames, write: " + totalFrames + " " + totalWriteLength);

            if (fout != null) {
                try {
                    Logger.info("", "write end");
                    // The five ASCII bytes are appended after all the encoded frames, just before
                    // the file is closed.
                    fout.write("#!AMR".getBytes());
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (discard && listener != null) {
                listener.onRecordCancel();
            }

            // The file is deleted after onRecordCancel has been sent.
            if (discard && outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }

            codec.release();

            // Sent on every path that reaches the end of the task, including discarded clips and a
            // loop broken by an encode exception.
            if (listener != null) {
                listener.onRecordFinish(getVoiceMessage());
            }
        }
    }

    public VoiceMessage getVoiceMessage() {
        return voiceMessage;
    }

}
