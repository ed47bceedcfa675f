/*
 * Base class for a chat session that keeps two send queues and reports every outcome to a Handler
 * as an android.os.Message whose `what` code selects the event. Ordinary messages go through
 * messageQueue one at a time: the head stays queued while it is in flight, and onMessageResult
 * removes it and dispatches the next one. Voice recordings come from a VoiceRecorder through
 * onRecordReady. They are either uploaded through UploadQueue, whose onResult re-queues them as
 * ordinary messages carrying a resource id, or put on taskQueue and streamed. Streaming chains
 * onSendResult, a FrameReader calling onFrame and onEnd, and onTaskResult, which pops the task and
 * starts the next one. Subclasses supply the transport through the abstract methods.
 */
package com.weldazo.chat.session;

import android.os.Handler;

import com.weldazo.audio.player.AudioPlayer;
import com.weldazo.audio.player.FrameReader;
import com.weldazo.audio.player.UploadQueue;
import com.weldazo.audio.player.VoiceEffect;
import com.weldazo.audio.player.VoiceRecorder;
import com.weldazo.image.util.ImageUtils;
import com.weldazo.image.util.Logger;
import com.weldazo.image.util.StringCodec;
import com.weldazo.image.util.TimeUtil;
import com.weldazo.message.model.BigImageMessage;
import com.weldazo.message.model.Message;
import com.weldazo.message.model.MessageType;
import com.weldazo.message.model.SmallImageMessage;
import com.weldazo.message.model.TextMessage;
import com.weldazo.message.model.VoiceMessage;
import com.weldazo.protocol.request.BaseRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Acts as its own FrameReader, UploadQueue and VoiceRecorder listener, so frame, upload and
 * recording callbacks all arrive on this session.
 */
public abstract class ChatSession implements FrameReader.FrameListener, UploadQueue.UploadCallback, VoiceRecorder.RecorderListener {
    /**
     * Stamped onto each message when it is queued, so changing it affects only messages queued
     * afterwards.
     */
    long customerServiceId;
    long sessionId;
    /**
     * The head of this queue is the message currently being sent; it is removed only in
     * onMessageResult.
     */
    LinkedBlockingQueue<Message> messageQueue;
    /**
     * Voice messages waiting to be streamed as frames; the head is the one being streamed.
     */
    LinkedBlockingQueue<VoiceMessage> taskQueue;
    VoiceRecorder recorder;
    Handler handler;
    private boolean paused = false;
    /**
     * Set by clearQueues; onResult then reports an upload as failed instead of queueing it.
     */
    private boolean closed = false;

    ChatSession(long customerServiceId, long sessionId, Handler handler) {
        this.customerServiceId = customerServiceId;
        this.sessionId = sessionId;
        this.messageQueue = new LinkedBlockingQueue<>();
        this.taskQueue = new LinkedBlockingQueue<>();
        this.handler = handler;
    }

    public void setCustomerServiceId(long customerServiceId) {
        this.customerServiceId = customerServiceId;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * The queue is unbounded, so put only fails if the thread is interrupted while waiting; false
     * is returned in that case.
     */
    boolean offerTask(VoiceMessage task) {
        boolean result;
        try {
            taskQueue.put(task);
            result = true;
        } catch (InterruptedException e1) {
            result = false;
        }
        return result;
    }

    /**
     * add a message into my message queue
     *
     * @param message
     */
    public Message enqueueMessage(Message message) {
        // On interrupt the message is not queued and null is returned; otherwise sendNextMessage
        // dispatches it at once if the queue was empty.
        message.setCustomerServiceId(customerServiceId);
        try {
            messageQueue.put(message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        sendNextMessage();
        return message;
    }

    public Message enqueueTask(VoiceMessage msg) {
        // Turns an uploaded voice message into an ordinary queued message whose content is the
        // encoded resource id; createTypedMessage decodes VOICE_FILE content the same way on
        // receipt. Sending is reset to false so that sendNextMessage will dispatch it.
        msg.setContent(StringCodec.stringToBytes(msg.getResId()));
        msg.setSending(false);
        msg.setCustomerServiceId(customerServiceId);
        try {
            messageQueue.put(msg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        sendNextMessage();
        return msg;
    }

    /**
     * Unlike enqueueMessage, an interrupt is reported to the handler as a failed send (code 21,
     * arg1 1), and the message is returned either way.
     */
    public Message queueMessage(Message message) {
        message.setCustomerServiceId(customerServiceId);
        try {
            messageQueue.put(message);
            sendNextMessage();
        } catch (InterruptedException e1) {
            if (handler != null) {
                android.os.Message androidMsg = android.os.Message.obtain();
                androidMsg.what = 21;
                androidMsg.obj = message;
                androidMsg.arg1 = 1;
                handler.sendMessage(androidMsg);
            }
        }
        return message;
    }

    /**
     * A big image keeps the thumbnail, URL and local file, and its content is a packet built from
     * the URL and thumbnail; a small image sends the raw bytes as content. Null is returned if
     * stamping the date or flags throws.
     */
    public static Message createImageMessage(byte[] image, boolean isBig, String resUrl, String path) {
        Message msg = new SmallImageMessage();
        if (isBig) {
            msg = new BigImageMessage();
            ((BigImageMessage) msg).setThumbnail(image);
            ((BigImageMessage) msg).setResUrl(resUrl);
            ((BigImageMessage) msg).setFile(new File(path));
            // createTypedMessage reads BIG_IMAGE content back with ImageUtils.extractUrl and
            // extractPic.
            byte[] data =ImageUtils.buildPacket(0, resUrl, image, image.length);
            msg.setContent(data);
        } else {
            msg = new SmallImageMessage();
            msg.setContent(image);
        }
        try {
            msg.setDate(TimeUtil.currentUnixTime());
            msg.setSending(false);
            msg.setRead(true);
            msg.setReceived(false);
        } catch (Exception e1) {
            e1.printStackTrace();
            msg = null;
        }
        return msg;
    }

    /**
     * Stops playback first. A recorder is created only when this session holds none and
     * VoiceRecorder reports idle; otherwise it posts RECORDER_BUSY (code 25) and returns false.
     */
    public boolean startRecording() {
        boolean result = true;
        AudioPlayer.getInstance().stop();
        synchronized (this) {
            if ((recorder == null)&&(VoiceRecorder.isIdle())) {
                recorder = createRecorder(VoiceEffect.DEFAULT.getPitch(), VoiceEffect.DEFAULT.getTempo());
                // Download method 1 makes onRecordReady send this recording through UploadQueue
                // rather than streaming it as frames.
                recorder.getVoiceMessage().setDownloadMethod(1);
                recorder.setListener(this);
                recorder.start();
            } else {
                result = false;
                if (handler != null) {
                    android.os.Message androidMsg = android.os.Message.obtain();
                    androidMsg.what = 25;
                    androidMsg.obj = ErrorCode.RECORDER_BUSY;
                    handler.sendMessage(androidMsg);
                }
            }
        }
        return result;
    }

    public void stopRecording() {
        synchronized (this) {
            // Clearing the field lets the next startRecording create a fresh recorder.
            if (recorder != null) {
                recorder.stopRecording();
                recorder = null;
            }
        }
    }

    /**
     * The head stays in the queue while it is sent. The isSending flag stops a second dispatch,
     * and onMessageResult removes it once a result arrives.
     */
    synchronized void sendNextMessage() {
        // peek rather than poll keeps the head queued. Example: after A and B are queued, A is
        // dispatched; B's call finds A flagged as sending and does nothing; onMessageResult then
        // polls A and dispatches B.
        Message msg = messageQueue.peek();
        if ((msg != null) && (!msg.isSending())) {
            msg.setSending(true);
            dispatchMessage(msg);
        }
    }

    /**
     * The queue advances only when onMessageResult runs, so each dispatch must eventually lead to
     * that call.
     */
    abstract void dispatchMessage(Message msg);

    /**
     * send a voice message
     *
     * @param voiceMessage
     */
    synchronized void sendVoiceTask(VoiceMessage voiceMessage) {
        // sendIdle ensures startSending runs only when nothing is streaming; later tasks wait in
        // taskQueue until onTaskResult starts them.
        offerTask(voiceMessage);
        if (sendIdle) {
            sendIdle = false;
            startSending();
        }
    }

    abstract void startSending();

    /**
     * Drops everything still pending and marks the session closed.
     */
    public void clearQueues() {
        messageQueue.clear();
        taskQueue.clear();
        closed = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // When the object is garbage-collected, any remaining queued messages are cleared too.
        super.finalize();
        this.clearQueues();
    }

    @Override
    public void onRecordReady(VoiceMessage mesg) {
        android.os.Message androidMsg = android.os.Message.obtain();
        // A recording counts as ready only if its file exists. Otherwise UNKNOWN_ERROR is posted
        // (code 25) and nothing is sent.
        if (mesg != null) {
            File voiceFile = mesg.getFile();
            if (voiceFile != null && voiceFile.exists()) {
                androidMsg.obj = mesg;
                mesg.setCustomerServiceId(customerServiceId);
                mesg.setRead(true);
                mesg.setReceived(false);
                if (mesg.getDownloadMethod() == 1) {
                    // The upload result comes back through onResult on this session.
                    UploadQueue.getInstance().enqueue(mesg, this);
                } else {
                    sendVoiceTask(mesg);
                }
                // Code 19 is reported as soon as the recording is handed off; the send outcome
                // arrives later as code 21.
                androidMsg.what = 19;
            } else {
                androidMsg.what = 25;
                androidMsg.obj = ErrorCode.UNKNOWN_ERROR;
            }
        } else {
            androidMsg.what = 25;
            androidMsg.obj = ErrorCode.UNKNOWN_ERROR;
        }
        if (handler != null) {
            handler.sendMessage(androidMsg);
        }
    }

    @Override
    public void onRecordProgress(VoiceMessage mesg, int frames, int durationMs) {
        if (handler != null) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = 20;
            msg.obj = mesg;
            msg.arg1 = frames;
            msg.arg2 = durationMs;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRecordFinish(VoiceMessage mesg) {
        if (handler != null) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = 23;
            msg.obj = mesg;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRecordCancel() {
        if (handler != null) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = 25;
            msg.obj = ErrorCode.VOICE_TOO_SHORT;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRecordError() {
        if (handler != null) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = 25;
            msg.obj = ErrorCode.UNKNOWN_ERROR;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFrame(byte[] buffer, int bufferLen, int frames) {

        // Each chunk read from the voice file is passed straight to the subclass transport.
        sendFrames(buffer, bufferLen, frames);
    }

    abstract BaseRequest sendFrames(byte[] buffer, int bufferLen, int frames);


    @Override
    public void onEnd() {
        // The FrameReader has reached the end of the file.
        finishSend();
    }

    abstract void finishSend();

    /**
     * Called when the server answers the head message. It is polled, reported with result in
     * arg1 (0 means success), and the next message is dispatched.
     */
    synchronized void onMessageResult(int result) {
        Logger.debug("", "发送消息结果 ： " + result);
        // Removes the head that sendNextMessage dispatched. The result is passed unchanged in
        // arg1, so any nonzero value becomes a failed send.
        Message msg = messageQueue.poll();
        android.os.Message androidMsg = android.os.Message.obtain();
        androidMsg.what = 21;
        assert msg != null;
        if (handler != null) {
            androidMsg.obj = msg;
            androidMsg.arg1 = result;
            handler.sendMessage(androidMsg);
        }
        sendNextMessage();
    }

    abstract VoiceRecorder createRecorder(int pitch, float tempo);

    abstract File createVoiceFile(Object... args);

    abstract VoiceMessage getCurrentTask(Object... args);

    abstract void closeVoiceFile(Object... args);

    /***
     * 收到对方发来消息
     *
     * @param msgType 消息类型
     * @param date    unix格式日期
     * @param content 消息结构体
     * @return Message 消息对象
     */
    static synchronized Message createTypedMessage(MessageType msgType, long date, byte[] content) {
        // An unhandled type returns null. BIG_IMAGE content is not stored as is: it is split into
        // a URL and a thumbnail. VOICE_FILE content is decoded into a resource id.
        Message message = null;
        switch (msgType) {
            case TEXT:
                message = new TextMessage();
                message.setContent(content);
                break;
            case SMALL_IMAGE:
                message = new SmallImageMessage();
                message.setContent(content);
                break;
            case BIG_IMAGE:
                message = new BigImageMessage();
                String url = ImageUtils.extractUrl(content);
                byte[] smallPic = ImageUtils.extractPic(content);
                ((BigImageMessage) message).setThumbnail(smallPic);
                ((BigImageMessage) message).setResUrl(url);
                break;
            case VOICE_FILE:
                message = new VoiceMessage();
                ((VoiceMessage) message).setResId(StringCodec.bytesToString(content));
                break;
            default:
                break;
        }
        if (message != null) {
            message.setType(msgType);
            message.setDate(date);
        }
        return message;
    }

    @Override
    public void onResult(boolean success, VoiceMessage msg) {
        // Success on an open session re-queues the message through enqueueTask. A failure, or any
        // result after clearQueues, is reported as a failed send (code 21, arg1 1).
        if (!closed && success) {
            enqueueTask(msg);
        } else {
            android.os.Message androidMsg = android.os.Message.obtain();
            androidMsg.what = 21;
            assert msg != null;
            if (handler != null) {
                androidMsg.obj = msg;
                androidMsg.arg1 = 1;
                handler.sendMessage(androidMsg);
            }
        }
    }

    abstract void setCurrentTask(VoiceMessage item, Object... args);

    synchronized void onSendResult(int result, long sessionId) {
        assert (this.sessionId == sessionId);

        // Results 0 and 2 start streaming the head task's file; any other result marks the head as
        // not sending and calls finishSend. The head is never removed here: onTaskResult does
        // that.
        switch (result) {
            case 0:
            case 2: {
                VoiceMessage task = taskQueue.peek();
                if (task != null) {
                    try {
                        FrameReader sender = new FrameReader(task.getFile(), this);
                        boolean re = sender.start();
                        if (re) {
                            // succeed
                            task.setSending(true);
                        } else {
                            // failed
                            task.setSending(true);
                            // The reader could not start, so the stream is closed at once and the
                            // task is reported as failed.
                            finishSend();

                            if (handler != null) {
                                android.os.Message msg = android.os.Message.obtain();
                                msg.what = 21;
                                msg.obj = task;
                                msg.arg1 = 1;
                                handler.sendMessage(msg);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                        task.setSending(true);
                        finishSend();

                        if (handler != null) {
                            android.os.Message msg = android.os.Message.obtain();
                            msg.what = 21;
                            msg.obj = task;
                            msg.arg1 = 1;
                            handler.sendMessage(msg);
                        }
                    }
                }
                break;
            }
            default:
                // The head stays queued with sending cleared, so a later onTaskResult leaves it in
                // place and restarts it.
                VoiceMessage t = taskQueue.peek();
                if (t != null) {
                    t.setSending(false);
                }
                finishSend();
                break;
        }
    }

    /**
     * True while no voice task is being streamed; it is cleared just before each startSending
     * call.
     */
    private boolean sendIdle = true;

    abstract void writeVoiceData(byte[] data, Object... args);

    /**
     * receive a result sent to server
     *
     * @param result
     */
    synchronized void onTaskResult(int result) {
        VoiceMessage nextTask;
        switch (result) {
            // Only a head flagged as sending is removed and reported as sent. An unstarted head
            // stays and is restarted below.
            case 0: {// succeed
                VoiceMessage task = taskQueue.peek();
                if (task != null && task.isSending()) {
                    taskQueue.poll();
                    if (handler != null) {
                        android.os.Message msg = android.os.Message.obtain();
                        msg.what = 21;
                        msg.obj = task;
                        msg.arg1 = 0;
                        handler.sendMessage(msg);
                    }
                }
                break;
            }
            case 1: {
                // A failure drops the head whether or not it had started, and reports it as code
                // 21 with arg1 1.
                VoiceMessage voiceMessage = taskQueue.poll();
                if (handler != null) {
                    android.os.Message msg = android.os.Message.obtain();
                    msg.what = 21;
                    msg.obj = voiceMessage;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
                sendIdle = true;
                break;
            }
            default:
                break;
        }
        // Starts the next task if one is waiting. Example: with tasks T1 and T2 queued, result 0
        // polls T1, reports it, finds T2 and calls startSending.
        nextTask = taskQueue.peek();
        if (nextTask != null) {
            sendIdle = false;
            startSending();
        } else {
            sendIdle = true;
        }
    }
}
