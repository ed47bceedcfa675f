/*
 * Checks the TaldelorApiImpl jobs that run over a logged-in session against a ChatRoomServer
 * started for each test. They cover user-state lookups, room history with text and image messages,
 * the keyword filter fetched after login or loaded from stored preferences, and the translation of
 * server result codes. setUp first clears the static filter in GetKeywordCommand by reflection,
 * because a static field keeps its value across tests in one JVM. rec.listen hooks the Recorder to
 * the new client, and tests log in through rec.login. Asynchronous results are awaited on the
 * Recorder by callback name and call count.
 */
package com.taldelor.api.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.net.command.GetKeywordCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.chatroom.ChatRoomServer;

/**
 * The jobs of TaldelorApiImpl that need a logged-in session, against the stand-in chat-room
 * server: user state, history, keywords, and the mapping of server codes.
 */
@RunWith(RobolectricTestRunner.class)
public class TaldelorApiSessionJobsTest {

    private ChatRoomServer server;

    private TaldelorApiImpl api;

    private final Recorder rec = new Recorder();

    @Before
    public void setUp() throws Exception {
        // A fresh process starts without a keyword filter.
        Field filter = GetKeywordCommand.class.getDeclaredField("filter");
        // The field is private, so reflection must open it; a static field is set with null as the
        // instance.
        filter.setAccessible(true);
        filter.set(null, null);
        server = new ChatRoomServer();
        server.start();
        api = rec.listen(Recorder.api(server, "alice"));
    }

    @After
    public void tearDown() {
        api.logout();
        server.stop();
    }

    /**
     * Counts the onEnterRoom calls before the request, so that await waits for the next call and
     * not an earlier one. It returns that call's third argument, the entry code: 0 on success, 404
     * for a room the server lacks.
     */
    private int enter(TaldelorRoom room) throws Exception {
        int n = rec.count("onEnterRoom");
        api.enterRoom(room);
        return (Integer) rec.await("onEnterRoom", n + 1)[2];
    }

    /**
     * Builds a poll condition that becomes true once the static filter masks the word. For
     * example, once badword is known, "a badword" becomes "a ***". It is used with Recorder.await
     * because keywords arrive asynchronously after login.
     */
    private static Callable<Boolean> masks(final String word) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return GetKeywordCommand.filter("a " + word).equals("a ***");
            }
        };
    }

    @Test
    public void userState() throws Exception {
        // Before login, entered rooms is an empty list, the self id is 0 and an unknown key gives
        // null.
        assertEquals(new ArrayList<TaldelorRoom>(), api.getUserState("taldelor_entered_rooms"));
        assertEquals(0L, api.getUserState("taldelor_self_userid"));
        assertNull(api.getUserState("taldelor_other"));

        rec.login(api);
        assertEquals(0, enter(new TaldelorRoom(1002)));

        assertEquals(Arrays.asList(new TaldelorRoom(1002)), api.getUserState("taldelor_entered_rooms"));
        // After entering room 1002, the list holds just that room and the self id is positive.
        assertTrue((Long) api.getUserState("taldelor_self_userid") > 0);
    }

    @Test
    public void historyOfRoom() throws Exception {
        rec.login(api);
        TaldelorRoom room = new TaldelorRoom(1001);
        enter(room);
        TaldelorUser self = new TaldelorUser("alice");
        TaldelorTextMessage text = new TaldelorTextMessage("t", 1L, room, self);
        text.setText("hello");
        TaldelorImageMessage image = new TaldelorImageMessage("i", 2L, room, self);
        // History is checked for the thumbnail bytes and the download URL, not for the 2000 image
        // bytes.
        image.setImageData(new byte[2000]);
        byte[] thumb = new byte[300];
        Arrays.fill(thumb, (byte) 9);
        image.setThumbnailData(thumb);
        api.sendMessageToTarget(text);
        api.sendMessageToTarget(image);
        // Both sends must finish before history is asked for; only the second send, the image, has
        // its code checked.
        rec.await("onSendMessage", 2);
        assertEquals(0, rec.all("onSendMessage").get(1)[1]);

        // Asks for at most 10 messages from the image's record id with backward set. The list
        // includes the image itself and comes text first, image second.
        assertEquals(0, (int) api.getHistoryMessage(room, image.getRecordID(), 10, true).get(10, TimeUnit.SECONDS));
        rec.await("onGetHistoryMessages", 1);

        // The third callback argument is the message list.
        List<TaldelorMessage> list = (List<TaldelorMessage>) rec.last("onGetHistoryMessages")[2];
        assertEquals(2, list.size());
        assertEquals(text.getRecordID(), list.get(0).getRecordID());
        assertEquals("hello", ((TaldelorTextMessage) list.get(0)).getText());
        TaldelorImageMessage got = (TaldelorImageMessage) list.get(1);
        assertEquals(image.getRecordID(), got.getRecordID());
        assertEquals(image.getDownloadUrl(), got.getDownloadUrl());
        assertArrayEquals(thumb, got.getThumbnailData());
        // History for a user target throws UnsupportedOperationException at the call.
        try {
            api.getHistoryMessage(self, "n1", 10, true);
            fail("only room history is supported");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void keywordsFetchedAfterLogin() throws Exception {
        // Before login the filter has no words, so text passes unchanged.
        assertEquals("a badword", GetKeywordCommand.filter("a badword"));

        rec.login(api);

        // Login triggers the keyword fetch. Once the poll sees badword masked, other server
        // keywords are masked as well.
        Recorder.await(masks("badword"));
        assertEquals("a *** b", GetKeywordCommand.filter("a 骗子 b"));
    }

    @Test
    public void storedKeywordsLoadedAtStart() throws Exception {
        // Stored by an earlier run at the server's version: the server has nothing newer.
        RuntimeEnvironment.getApplication().getSharedPreferences("taldelor_keywords", Context.MODE_PRIVATE).edit()
                .putInt("version", 1).putString("keywords", "foo").commit();

        // foo exists only in preferences, so seeing it masked shows the stored list was loaded and
        // kept after login.
        rec.login(api);

        Recorder.await(masks("foo"));
    }

    @Test
    public void serverCodesMapToApiCodes() throws Exception {
        rec.login(api);
        // Entering a room the server does not have reports 404 through onEnterRoom.
        assertEquals(404, enter(new TaldelorRoom(4242)));

        // mapCoverCode is private and static, so it is reached by reflection and invoked with a
        // null instance.
        Method map = EventDispatcher.class.getDeclaredMethod("mapCoverCode", int.class);
        map.setAccessible(true);
        // Each pair is a server code and its API code; a code outside the table, such as 7, comes
        // back unchanged.
        int[][] codes = { { 0, 0 }, { 33, 400 }, { 34, 401 }, { 35, 402 }, { 36, 500 }, { 37, 503 },
                { 17, 501 }, { 18, 502 }, { 40, 403 }, { 39, 404 }, { 7, 7 } };
        for (int[] c : codes) {
            assertEquals(c[1], map.invoke(null, c[0]));
        }
    }
}
