/*
 * Keeps a map from stream key to VoiceSession. Callers run startVoice, then writeVoice for each
 * chunk, and end a stream with endVoice, clearVoices or stopAll. Each session's thread takes
 * chunks from a queue, records every one of them, and plays a chunk only while isPlayable() holds.
 * On a delivering end it posts the whole recording to the chat listeners through the handler. The
 * map is locked only while it is read or changed; sessions are finished after the lock is
 * released.
 */
package com.taldelor.api.media;

import android.media.AudioTrack;

import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.utils.Log;
import com.taldelor.api.utils.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the live voices of other speakers, each stream by its key ("room-<channelId>-<sessionId>")
 * on its own track and thread. Nothing is played while the user records, plays a stream or has
 * muted the voices.
 */
public class VoiceManager {

    private static final String TAG = "VoiceManager";

    private static VoiceManager instance = new VoiceManager();

    public static VoiceManager getInstance() {
        return instance;
    }

    /**
     * Guarded by its own monitor, which is held only for map access and never while a session
     * finishes.
     */
    private final HashMap<String, VoiceSession> voices = new HashMap<String, VoiceSession>();

    private AbsBundle bundle;
    private AbsContext context;
    /**
     * These flags are volatile because each session thread reads them through isPlayable() for
     * every chunk.
     */
    private volatile boolean recording = false;
    private volatile boolean streamPlaying = false;
    private volatile boolean mute = false;

    public void setBundle(AbsBundle bundle) {
        this.bundle = bundle;
    }

    public void setContext(AbsContext context) {
        this.context = context;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setStreamPlaying(boolean streamPlaying) {
        this.streamPlaying = streamPlaying;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * This is checked for each chunk, so muting or recording silences the next chunk, while the
     * voice is still kept for the message.
     */
    boolean isPlayable() {
        return !recording && !streamPlaying && !mute;
    }

    /**
     * Starts playing a speaker's stream; a stream already under the key is dropped.
     */
    public void startVoice(String key, VoiceSession vs) {
        VoiceSession old;
        synchronized (voices) {
            // put returns the session this key replaces; that session is dropped without delivery
            // before the new one starts.
            old = voices.put(key, vs);
        }
        if (old != null) {
            old.finish(false);
        }
        vs.start(key);
    }

    /**
     * Queues voice for the stream; never waits. Voice for an unknown key is dropped.
     */
    public void writeVoice(String key, byte[] data, int offset, int len) {
        VoiceSession vs;
        synchronized (voices) {
            vs = voices.get(key);
        }
        if (vs == null) {
            Log.d(TAG, "no voice " + key);
            return;
        }
        // A copy of the range is queued, so the caller may reuse its buffer at once.
        vs.write(Arrays.copyOfRange(data, offset, offset + len));
    }

    /**
     * Ends a stream: what is queued is played out, then the talk is delivered as a voice message.
     */
    public void endVoice(String key) {
        VoiceSession vs;
        synchronized (voices) {
            vs = voices.remove(key);
        }
        if (vs != null) {
            // Passing true makes the session play out its queue and then deliver the voice
            // message.
            vs.finish(true);
        }
    }

    /**
     * Drops every stream whose key starts with prefix + "-".
     */
    public void clearVoices(String prefix) {
        List<VoiceSession> dropped = new ArrayList<VoiceSession>();
        synchronized (voices) {
            Iterator<Map.Entry<String, VoiceSession>> it = voices.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, VoiceSession> e = it.next();
                // The dash keeps prefix "room-1" from also matching keys of channel 12, such as
                // "room-12-5".
                if (e.getKey().startsWith(prefix + "-")) {
                    dropped.add(e.getValue());
                    it.remove();
                }
            }
        }
        for (VoiceSession vs : dropped) {
            vs.finish(false);
        }
    }

    /**
     * Drops every stream.
     */
    public void stopAll() {
        List<VoiceSession> dropped;
        synchronized (voices) {
            dropped = new ArrayList<VoiceSession>(voices.values());
            voices.clear();
        }
        for (VoiceSession vs : dropped) {
            vs.finish(false);
        }
    }

    /**
     * One speaker's live talk in a room: played as it arrives and kept, to be delivered to the
     * chat listeners as a voice message from the speaker when the talk ends.
     */
    public static class VoiceSession {

        /**
         * Compared by reference, so an empty chunk that arrives through writeVoice is a different
         * array and does not end the stream.
         */
        private static final byte[] END = new byte[0];

        private final String username;
        private final String appKey;
        private final TaldelorUser speaker;
        private final TaldelorRoom room;
        private List<TaldelorChatListener> chatListeners;
        private AbsHandler handler;

        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        /**
         * Collects every chunk taken from the queue, played or not; it becomes the message's voice
         * data.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * Written by finish() on the caller's thread and read by play() after it takes END.
         */
        private volatile boolean deliver = false;
        /**
         * Volatile so finish() on another thread sees the track once play() has created it. It
         * stays null before then and if creating it failed.
         */
        private volatile AudioTrack track;

        public VoiceSession(String username, String appKey, TaldelorUser speaker, TaldelorRoom room) {
            this.username = username;
            this.appKey = appKey;
            this.speaker = speaker;
            this.room = room;
        }

        public void setChatListeners(List<TaldelorChatListener> chatListeners) {
            this.chatListeners = chatListeners;
        }

        public void setHandler(AbsHandler handler) {
            this.handler = handler;
        }

        void start(String key) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            }, "voice-" + key).start();
        }

        void write(byte[] voice) {
            queue.offer(voice);
        }

        /**
         * Ends the stream: played out and delivered, or dropped at once.
         */
        void finish(boolean deliver) {
            // The flag is stored before END is queued, so play() reads the right value once it
            // takes END.
            this.deliver = deliver;
            if (!deliver) {
                // Dropping empties the queue so END comes next, and pause plus flush throw away
                // audio already in the track. Chunks already taken stay in the recording.
                queue.clear();
                AudioTrack t = track;
                if (t != null) {
                    try {
                        t.pause();
                        t.flush();
                    }
                    catch (Exception e) {
                        Log.w(TAG, "drop: " + e);
                    }
                }
            }
            // END is queued in both cases, so the session thread always ends.
            queue.offer(END);
        }

        private void play() {
            AudioTrack t = null;
            try {
                // If the track cannot be created, chunks are still recorded and can be delivered,
                // just not played.
                t = TalkSession.newTrack();
                t.play();
                track = t;
            }
            catch (Exception e) {
                Log.e(TAG, "no track: " + e);
            }
            try {
                while (true) {
                    // Blocks until a chunk arrives, so the thread lives until finish() queues END.
                    byte[] voice = queue.take();
                    if (voice == END) {
                        break;
                    }
                    data.write(voice, 0, voice.length);
                    if (t != null && VoiceManager.getInstance().isPlayable()) {
                        t.write(voice, 0, voice.length);
                    }
                }
            }
            catch (InterruptedException e) {
                // An interrupted thread stops without delivering, whatever finish() asked for.
                deliver = false;
            }
            if (t != null) {
                try {
                    t.stop();
                }
                catch (Exception e) {
                    Log.w(TAG, "stop: " + e);
                }
                t.release();
            }
            if (deliver) {
                deliverMessage();
            }
        }

        private void deliverMessage() {
            // The message gets a random id and the current time, with the speaker as sender and
            // the room as target. Duration is bytes divided by 16 with integer division; for
            // example, 8000 bytes gives 500 ms.
            final TaldelorVoiceMessage msg = new TaldelorVoiceMessage(UUID.randomUUID().toString(),
                    TimeUtil.getCurrentTime(), room, speaker);
            // 16 bytes a millisecond
            msg.setDuration(data.size() / (TalkSession.FRAME_BYTES / 20));
            msg.setVoiceData(data);
            // Listeners run on the handler's thread, not the session thread. The handler and
            // listener list must be set before a delivering end.
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    // Holding the list's lock keeps changes made under the same lock out while
                    // delivering. An exception from one listener is printed and the others still
                    // get the message.
                    synchronized (chatListeners) {
                        for (TaldelorChatListener l : chatListeners) {
                            try {
                                l.onReceiveMessage(appKey, username, msg);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }
}
