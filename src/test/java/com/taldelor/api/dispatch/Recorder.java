package com.taldelor.api.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorProgressListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.TaldelorUserListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.chatroom.ChatRoomServer;

/**
 * Records every listener call of the tests as its method name followed by its arguments after
 * appKey and username. Also the tests' common setup: the API against the stand-in server, and
 * waiting for calls while the main looper runs.
 */
class Recorder implements TaldelorLoginListener, TaldelorRoomListener, TaldelorChatListener,
        TaldelorUserListener, TaldelorProgressListener {

    /**
     * Each entry is {name, arg1, arg2, ...}, with appKey and username left out, so argument index
     * 0 in a result is the first argument after username.
     */
    private final List<Object[]> calls = new ArrayList<Object[]>();

    /**
     * Writes and every read take this object's lock, so a reader always sees a whole list
     * whichever thread records a call.
     */
    private synchronized void add(Object... call) {
        calls.add(call);
    }

    /**
     * Returns 0 when the name was never recorded.
     */
    synchronized int count(String name) {
        int n = 0;
        for (Object[] c : calls) {
            if (c[0].equals(name)) {
                n++;
            }
        }
        return n;
    }

    /** The arguments of the last call of that name, or null. */
    synchronized Object[] last(String name) {
        // The scan runs from the end so the newest match wins. copyOfRange drops the name, so
        // after add("onLogin", 0) this returns {0}.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) {
                return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
            }
        }
        return null;
    }

    synchronized List<Object[]> all(String name) {
        // Matches are returned in recording order, each without its name, as fresh copies of the
        // stored arrays.
        List<Object[]> l = new ArrayList<Object[]>();
        for (Object[] c : calls) {
            if (c[0].equals(name)) {
                l.add(Arrays.copyOfRange(c, 1, c.length));
            }
        }
        return l;
    }

    /** The settings of the API against the stand-in server. */
    static AbsBundle config(ChatRoomServer server) {
        // The settings are the stream type, the version and the server's HTTP URL, which is only
        // known once the server has started.
        Bundle b = new Bundle();
        b.putString("taldelor.app.streamType", "3");
        b.putString("taldelor_version", "1.0");
        b.putString("taldelor.http.url", server.getHttpUrl());
        return new AbsBundle(b);
    }

    /** The API of that user against the stand-in server, without listeners. */
    static TaldelorApiImpl api(ChatRoomServer server, String user) {
        AbsBundle cfg = config(server);
        // Both handlers post to the main looper, so no callback of this API runs until that looper
        // is idled, as await does.
        return new TaldelorApiImpl(new AbsContext(RuntimeEnvironment.getApplication()), "appkey", user, cfg,
                new AbsHandler(Looper.getMainLooper()), new AbsHttpQueue(cfg), new AbsHandler(Looper.getMainLooper()));
    }

    /** Makes this recorder the login, room, chat and user listener of api. */
    TaldelorApiImpl listen(TaldelorApiImpl api) {
        api.addLoginListener(this);
        api.addRoomListener(this);
        api.addChatListener(this);
        api.addUserListener(this);
        return api;
    }

    /** Runs the main looper until done, for at most 10 s. */
    static void await(Callable<Boolean> done) throws Exception {
        // On timeout, fail throws an AssertionError, so the calling test fails rather than
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives the API's worker threads time to post callbacks, and the idle then
            // runs them.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the n-th call of that name and returns its arguments. */
    Object[] await(final String name, final int n) throws Exception {
        // n is 1-based: await("onEnterRoom", 2) blocks until two such calls exist and returns the
        // arguments of the second.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return count(name) >= n;
            }
        });
        return all(name).get(n - 1);
    }

    void login(TaldelorApiImpl api) throws Exception {
        api.login();
        // onLogin records only the code, so index 0 is the code, and 0 is required.
        assertEquals(0, await("onLogin", 1)[0]);
    }

    /** Logs in and enters the room. */
    void enter(TaldelorApiImpl api, TaldelorRoom room) throws Exception {
        login(api);
        api.enterRoom(room);
        // onEnterRoom records room, chatToken and code, so index 2 is the code.
        assertEquals(0, await("onEnterRoom", 1)[2]);
    }

    public void onLogin(String appKey, String username, int code) {
        add("onLogin", code);
    }

    public void onLogout(String appKey, String username, int code) {
        add("onLogout", code);
    }

    public void onEnterRoom(String appKey, String username, TaldelorRoom room, String chatToken, int code) {
        add("onEnterRoom", room, chatToken, code);
    }

    public void onLeaveRoom(String appKey, String username, TaldelorRoom room, int code) {
        add("onLeaveRoom", room, code);
    }

    public void onGetRoomList(String appKey, String username, int page, List<TaldelorRoom> rooms, int code) {
        add("onGetRoomList", page, rooms, code);
    }

    public void onGetRoomUserList(String appKey, String username, TaldelorRoom room, int page,
            List<TaldelorUser> users, int code) {
        add("onGetRoomUserList", room, page, users, code);
    }

    public void onSendMessage(String appKey, String username, TaldelorMessage msg, int code) {
        add("onSendMessage", msg, code);
    }

    public void onReceiveMessage(String appKey, String username, TaldelorMessage msg) {
        add("onReceiveMessage", msg);
    }

    public void onStartTalkTo(String appKey, String username, TaldelorTargetable target, WhineMode mode,
            boolean toRoom) {
        add("onStartTalkTo", target, mode, toRoom);
    }

    public void onStopTalkTo(String appKey, String username, TaldelorTargetable target, WhineMode mode,
            boolean toRoom, TaldelorVoiceMessage msg, long duration, int code) {
        add("onStopTalkTo", target, mode, toRoom, msg, duration, code);
    }

    public void onGetHistoryMessages(String appKey, String username, TaldelorTargetable target, String msgId,
            List<TaldelorMessage> list, boolean backward, int code) {
        add("onGetHistoryMessages", target, msgId, list, backward, code);
    }

    public void onGagged(String appKey, String username, TaldelorUser user, boolean gagged, TaldelorRoom room,
            long duration) {
        add("onGagged", user, gagged, room, duration);
    }

    public void onReport(String appKey, String username, TaldelorUser user, int code) {
        add("onReport", user, code);
    }

    public void onGetUser(String appKey, String username, TaldelorUser user, int code) {
        add("onGetUser", user, code);
    }

    public void onModifyUser(String appKey, String username, TaldelorUser user, int code) {
        add("onModifyUser", user, code);
    }

    public void onProgressUpdate(String appKey, String username, String url, String path, long total, long done,
            byte[] buffer, int offset, int length) {
        // Only the length bytes from offset are kept, as a separate copy, so later changes to
        // buffer cannot alter the record.
        add("onProgressUpdate", url, path, total, done, Arrays.copyOfRange(buffer, offset, offset + length));
    }

    public void onDownloadRes(String appKey, String username, String url, String path, int code) {
        add("onDownloadRes", url, path, code);
    }
}
