/*
 * Queues encrypted requests out over the current TcpConnection and queues incoming responses for
 * decryption, parsing and delivery to the static listener list. Sending runs on one single-thread
 * executor and receiving on another, so each side works through its queue in order. A request
 * expecting a reply stays at the head of sendQueue until onPacketReceived sees a response whose
 * reply id matches its message id, or a 30 second timer shuts the socket. Single-instance requests
 * are tracked by message id so a duplicate is dropped until the first one's response is
 * dispatched.
 */
package com.weldazo.app.net;

import com.weldazo.app.packet.Packet;
import com.weldazo.app.packet.PacketEvent;
import com.weldazo.app.packet.PacketListener;
import com.weldazo.protocol.request.BaseRequest;
import com.weldazo.protocol.response.BaseResponse;
import com.weldazo.protocol.response.ErrorResponse;
import com.weldazo.image.util.Logger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class PacketDispatcher implements PacketListener {

    /**
     * Incremented once per processReceived call, after the receive queue runs empty.
     */
    static int idleCount = 0;

    private TcpConnection tcp;

    // copied on write, so the receive thread's dispatch never sees a list changed mid-loop
    private static CopyOnWriteArrayList<PacketListener> listeners = new CopyOnWriteArrayList<PacketListener>();

    private static PacketDispatcher instance = new PacketDispatcher();

    /**
     * Shared by every instance: encrypts each outgoing request and decrypts each response body,
     * and KeepAliveReceiver reads it for probes.
     */
    private static byte[] secretKey;

    /**
     * Single-instance requests keyed by message id, from send until their response is dispatched;
     * emptied when the connection changes or an ErrorResponse arrives.
     */
    private Hashtable<Integer, BaseRequest> pendingRequests = new Hashtable<Integer, BaseRequest>();

    /**
     * Every instance, the static one included, adds itself as a listener, so its onPacket sees
     * each dispatched response and can react to errors.
     */
    public PacketDispatcher() {
        addListener(this);
    }

    public static synchronized PacketDispatcher getInstance() {
        return instance;
    }

    public static synchronized void addListener(PacketListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(PacketListener listener) {
        listeners.remove(listener);
    }

    /**
     * While false, enqueueSend only queues; nothing is written until a send task is submitted
     * later by a send, a drain or a matched reply.
     */
    private boolean started = false;

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Unbounded queues, so put never waits for space.
     */
    LinkedBlockingQueue<BaseRequest> sendQueue = new LinkedBlockingQueue<BaseRequest>();

    LinkedBlockingQueue<BaseResponse> receiveQueue = new LinkedBlockingQueue<BaseResponse>();

    /**
     * Each wraps a single-thread executor: send tasks run one after another in submission order,
     * apart from receive tasks.
     */
    TaskExecutor sendExecutor = new TaskExecutor();
    TaskExecutor receiveExecutor = new TaskExecutor();

    /**
     * Queued requests are kept and go out on the new socket; only the pending single-instance ids
     * are forgotten.
     */
    public synchronized void setTcp(TcpConnection tcp) {
        this.tcp = tcp;
        synchronized (pendingRequests) {
            pendingRequests.clear();
            Logger.debug("", "清空请求");
        }
    }

    /**
     * Raw bytes are written and flushed directly, without queueing or reply tracking; nothing
     * happens without a connection and write errors are ignored.
     */
    public void writeBytes(final byte[] bytes, final int offset, final int count) {
        if (tcp != null) {
            try {
                tcp.getOutputStream().write(bytes, offset, count);
                tcp.getOutputStream().flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * If the put is interrupted, an ErrorResponse is routed back through onPacketReceived for
     * another attempt, and any other response is dropped.
     */
    public void enqueueReceived(BaseResponse packet) {
        try {
            receiveQueue.put(packet);
        } catch (InterruptedException e) {
            if (packet instanceof ErrorResponse) {
                onPacketReceived(packet);
            }
        }
    }

    public void send(BaseRequest packet) {
        synchronized (pendingRequests) {
            // Example: two single-instance requests with message id 12 sent before the first one's
            // response is dispatched; only the first is queued, the second returns here.
            if (packet.isSingleInstance()) {
                if (pendingRequests.containsKey(packet.getMsgId())) {
                    Logger.debug("", "已经存在请求" + packet.getMsgId());
                    return;
                } else {
                    pendingRequests.put(packet.getMsgId(), packet);
                }
            }
        }
        enqueueSend(packet);
    }

    private void enqueueSend(BaseRequest packet) {
        try {
            sendQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The request is queued either way; only the task submission depends on started.
        if (started) {
            sendExecutor.submit(new SendTask());
        }
    }

    /**
     * A head request that expects a reply is written once and stays at the head until its reply or
     * a timeout; requests not expecting replies ahead of it are drained in one burst.
     */
    public synchronized void sendPending() {
        BaseRequest head = sendQueue.peek();
        // Three cases: an unsent head expecting a reply is written alone; a head already sent and
        // waiting blocks everything behind it, so only the flush runs; a head not expecting a
        // reply starts the drain.
        if (head != null && head.isReplyExpected() && !head.isSend()) {
            byte[] b = head.encrypt(secretKey);
            if (tcp != null) {
                // The sent flag is set only with a connection, so without one the head stays
                // unsent and a later send task encrypts and tries it again.
                head.setSend(true);
                try {
                    // scheduled first, so a quick reply finds the timeout to cancel
                    scheduleTimeout();
                    tcp.getOutputStream().write(b, 0, b.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (head != null && !head.isReplyExpected()) {
            // Drains the queue up to the next request that expects a reply, which is left at the
            // head and sent by the next send task.
            for (; ; ) {
                BaseRequest packet = sendQueue.peek();
                if (packet == null) {
                    break;
                }
                if (packet.isReplyExpected()) {
                    sendExecutor.submit(new SendTask());
                    break;
                }
                // Removed before writing, so a request that fails to write is not retried.
                sendQueue.poll();
                byte[] b = packet.encrypt(secretKey);
                if (tcp != null) {
                    try {
                        tcp.getOutputStream().write(b, 0, b.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // One flush covers every write made in this call.
        if (tcp != null) {
            try {
                tcp.getOutputStream().flush();
            } catch (Exception e) {

            }
        }
    }

    public void onPacketReceived(BaseResponse inPacket) {
        Packet head = sendQueue.peek();
        // Example: queue [B with id 7 and already sent, C]; a response with reply id 7 cancels the
        // timer, removes B and attaches it as the response's request, and a new send task writes
        // C. A response with any other reply id leaves the queue alone.
        if (head != null && head.isReplyExpected() && inPacket.getReplyId() == head.getMsgId()) {
            cancelTimeout();
            inPacket.setRequest(sendQueue.poll());
            sendExecutor.submit(new SendTask());
        }
        // Every response, matched or not, is queued and a receive task submitted.
        enqueueReceived(inPacket);
        receiveExecutor.submit(new ReceiveTask());
    }

    private void processReceived() {
        for (; ; ) {
            BaseResponse response = receiveQueue.poll();
            if (response == null) {
                break;
            }
            try {
                // A failure in decrypt, parse or any listener skips the remaining listeners for
                // this response, but the loop goes on and the pending entry below is still
                // released.
                byte[] body = response.decryptBody(secretKey);
                response.parse(body, 0, body.length);
                PacketEvent event = new PacketEvent(response);
                for (PacketListener listener : listeners) {
                    listener.onPacket(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (pendingRequests) {
                // Only responses matched to a head request in onPacketReceived carry a request
                // here, so only they free a message id for the next single-instance send.
                if (response.getRequest() != null && response.getRequest().isSingleInstance()) {
                    BaseRequest removed = pendingRequests.remove(response.getRequest().getMsgId());
                    // 请求可能已被清空
                    if (removed != null) {
                        Logger.debug("", "删除请求" + removed.getMsgId());
                    }
                }
            }
        }
        idleCount++;
    }

    /**
     * Holding the instance lock keeps this from running in the middle of a sendPending drain; a
     * sent request still waiting for its reply is discarded with the rest.
     */
    public synchronized void clearAll() {
        sendQueue.clear();
        receiveQueue.clear();
        cancelTimeout();
    }

    class SendTask implements Callable {
        @Override
        public Object call() throws Exception {
            sendPending();
            return null;
        }
    }

    class ReceiveTask implements Callable {
        @Override
        public Object call() throws Exception {
            processReceived();
            return null;
        }
    }

    /**
     * One timer thread per instance runs the timeouts; timeoutTask holds only the most recently
     * scheduled one.
     */
    private Timer timer = new Timer();

    private TimeoutTask timeoutTask;

    private void scheduleTimeout() {
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, 30 * 1000);
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            // Cancelling a task that already ran has no effect.
            timeoutTask.cancel();
        }
        if (timer != null) {
            // purge removes cancelled tasks from the timer's queue.
            timer.purge();
        }
    }

    /**
     * Runs when a sent head request has had no matching reply for 30 seconds; marks the connection
     * timed out and shuts it down, each step ignoring its own failure.
     */
    class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            if (tcp != null) {
                tcp.setTimedOut(true);
                try {
                    tcp.getSocket().shutdownInput();
                } catch (Exception e) {

                }
                try {
                    tcp.getSocket().shutdownOutput();
                } catch (Exception e) {

                }
                try {
                    // both directions are already shut, so only the socket is closed
                    tcp.getSocket().close();
                } catch (IOException e) {

                }
            }
        }
    }

    @Override
    public void onPacket(PacketEvent event) {
        BaseResponse packet = event.getPacket();
        // This runs inside processReceived's listener loop, so clearing receiveQueue here also
        // drops responses that the current drain has not reached yet.
        if (packet != null && packet instanceof ErrorResponse) {
            ErrorResponse error = (ErrorResponse) packet;
            clearAll();
            Logger.debug("", "清空队列：" + error.getErrorCode());
            synchronized (pendingRequests) {
                pendingRequests.clear();
                Logger.debug("", "清空请求");
            }
            cancelTimeout();
        }
    }

    public static byte[] getSecretKey() {
        return secretKey;
    }

    public static void setSecretKey(byte[] key) {
        secretKey = key;
    }
}
