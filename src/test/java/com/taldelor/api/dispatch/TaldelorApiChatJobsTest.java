package com.taldelor.api.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.chatroom.ChatRoomServer;

/**
 * The session jobs of TaldelorApiImpl over the chat connection, two users against the stand-in
 * chat-room server: login and logout, rooms and their users, messages, gag notices.
 */
@RunWith(RobolectricTestRunner.class)
public class TaldelorApiChatJobsTest {

    /**
     * The same room object is passed to the API and used in comparisons; history(1, "1001") refers
     * to the room by this id as a string.
     */
    private static final TaldelorRoom ROOM = new TaldelorRoom(1001);

    private ChatRoomServer server;

    private TaldelorApiImpl alice;
    private TaldelorApiImpl bob;

    private final Recorder a = new Recorder();
    private final Recorder b = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new ChatRoomServer();
        server.start();
        // listen runs before any API call, so every callback from login onward is recorded.
        alice = a.listen(Recorder.api(server, "alice"));
        bob = b.listen(Recorder.api(server, "bob"));
    }

    @After
    public void tearDown() {
        // tearDown logs out both users even in tests where one never logged in.
        alice.logout();
        bob.logout();
        server.stop();
    }

    @Test
    public void loginAndLogout() throws Exception {
        // isOnline must be false before login and true only once onLogin has reported code 0.
        assertFalse(alice.isOnline());

        alice.login();

        assertEquals(0, a.await("onLogin", 1)[0]);
        assertTrue(alice.isOnline());
        final String reg = "appkey-alice";
        // The login flag in the "taldelor_api_config" preferences is waited for instead of read
        // once, because it may be written after onLogin is delivered.
        Recorder.await(new Callable<Boolean>() {
            public Boolean call() {
                return RuntimeEnvironment.getApplication().getSharedPreferences("taldelor_api_config",
                        Context.MODE_PRIVATE).getBoolean(reg, false);
            }
        });
        // Alice enters a room first, so the logout below has a room to report leaving.
        alice.enterRoom(ROOM);
        a.await("onEnterRoom", 1);

        alice.logout();

        assertEquals(0, a.await("onLogout", 1)[0]);
        // Logout must also report leaving each entered room with code 0, and must leave the
        // "taldelor_entered_rooms" state empty.
        assertEquals(Arrays.asList(ROOM, 0), Arrays.asList(a.await("onLeaveRoom", 1)));
        assertFalse(alice.isOnline());
        assertEquals(new ArrayList<TaldelorRoom>(), alice.getUserState("taldelor_entered_rooms"));
    }

    @Test
    public void enterAndLeaveRoom() throws Exception {
        a.login(alice);

        alice.enterRoom(ROOM);
        // The second enter asks for room 4242, which this server answers with 404, while the first
        // succeeds.
        alice.enterRoom(new TaldelorRoom(4242));

        // The first entry is reported with the chat token "n0" and code 0.
        assertEquals(Arrays.asList(ROOM, "n0", 0), Arrays.asList(a.await("onEnterRoom", 1)));
        assertEquals(404, a.await("onEnterRoom", 2)[2]);

        alice.leaveRoom(ROOM);

        assertEquals(Arrays.asList(ROOM, 0), Arrays.asList(a.await("onLeaveRoom", 1)));
        assertEquals(new ArrayList<TaldelorRoom>(), alice.getUserState("taldelor_entered_rooms"));
    }

    @Test
    public void enterRoomWhileOffline() throws Exception {
        alice.enterRoom(ROOM);

        // Entering while offline is reported with a null token and code 304.
        assertEquals(Arrays.asList(ROOM, null, 304), Arrays.asList(a.await("onEnterRoom", 1)));
    }

    @Test
    public void roomUserList() throws Exception {
        a.enter(alice, ROOM);
        b.enter(bob, ROOM);

        // Page 0 lists both users; page 1 comes back empty but still with code 0.
        alice.getRoomUserList(ROOM, 0);
        alice.getRoomUserList(ROOM, 1);

        Object[] first = a.await("onGetRoomUserList", 1);
        assertEquals(Arrays.asList(ROOM, 0), Arrays.asList(first[0], first[1]));
        assertEquals(0, first[3]);
        List<String> names = new ArrayList<String>();
        for (TaldelorUser u : (List<TaldelorUser>) first[2]) {
            names.add(u.getUsername());
        }
        // The server lists alice before bob.
        assertEquals(Arrays.asList("alice", "bob"), names);
        assertEquals(Arrays.asList(ROOM, 1, new ArrayList<TaldelorUser>(), 0),
                Arrays.asList(a.await("onGetRoomUserList", 2)));
    }

    @Test
    public void textAndImageToRoomAndUser() throws Exception {
        a.enter(alice, ROOM);
        b.enter(bob, ROOM);
        TaldelorUser self = new TaldelorUser("alice");
        TaldelorTargetable[] targets = {ROOM, new TaldelorUser("bob")};
        byte[] thumb = {1, 2, 3, 4};
        // The order of sends is room text, room image, bob text, bob image. In the check loop
        // below, i < 2 means a room message, an even i means text, and targets[i / 2] is its
        // target; for example, i = 3 is the image to bob.
        for (TaldelorTargetable t : targets) {
            TaldelorTextMessage text = new TaldelorTextMessage("t", 1L, t, self);
            // Non-ASCII text, joined with the target's string form, checks that the text arrives
            // unchanged.
            text.setText("你好 " + t);
            TaldelorImageMessage image = new TaldelorImageMessage("i", 2L, t, self);
            image.setImageData(new byte[] {9, 9, 9});
            image.setThumbnailData(thumb);
            alice.sendMessageToTarget(text);
            alice.sendMessageToTarget(image);
        }

        for (int i = 0; i < 4; i++) {
            // Waiting for the (i + 1)-th send and receive pairs each callback with the message
            // sent in the same position.
            Object[] sent = a.await("onSendMessage", i + 1);
            assertEquals(0, sent[1]);
            TaldelorMessage got = (TaldelorMessage) b.await("onReceiveMessage", i + 1)[0];
            assertEquals(((TaldelorMessage) sent[0]).getRecordID(), got.getRecordID());
            assertEquals("alice", got.getSender().getUsername());
            if (i < 2) {
                assertEquals(ROOM, got.getTarget());
            } else {
                // user messages come with the sender as their target
                assertEquals("alice", ((TaldelorUser) got.getTarget()).getUsername());
            }
            if (i % 2 == 0) {
                assertEquals("你好 " + targets[i / 2], ((TaldelorTextMessage) got).getText());
            } else {
                TaldelorImageMessage image = (TaldelorImageMessage) got;
                assertArrayEquals(thumb, image.getThumbnailData());
                // Only the thumbnail bytes and the download URL are compared for images; the full
                // image data itself is not checked.
                assertEquals(((TaldelorImageMessage) sent[0]).getDownloadUrl(), image.getDownloadUrl());
            }
        }
        // The server's stored histories for room 1001 and for bob each hold exactly one text and
        // one image.
        assertEquals(2, server.history(1, "1001").size());
        assertEquals(2, server.history(0, "bob").size());
    }

    @Test
    public void imageWithoutThumbnailToRoomAndUser() throws Exception {
        a.enter(alice, ROOM);
        b.enter(bob, ROOM);
        TaldelorTargetable[] targets = {ROOM, new TaldelorUser("bob")};
        for (TaldelorTargetable t : targets) {
            TaldelorImageMessage image = new TaldelorImageMessage("i", 2L, t, new TaldelorUser("alice"));
            image.setImageData(new byte[] {9, 9, 9});
            alice.sendMessageToTarget(image);
        }

        for (int i = 1; i <= 2; i++) {
            assertEquals(0, a.await("onSendMessage", i)[1]);
            TaldelorImageMessage got = (TaldelorImageMessage) b.await("onReceiveMessage", i)[0];
            // An image sent without a thumbnail arrives with an empty array as its thumbnail, not
            // null.
            assertEquals(0, got.getThumbnailData().length);
        }
    }

    @Test
    public void gagNotice() throws Exception {
        a.enter(alice, ROOM);

        // The server itself issues the gag for alice in ROOM with a duration of 60, without any
        // API call.
        server.gag("alice", ROOM.getRoomID(), 60);

        Object[] gag = a.await("onGagged", 1);
        assertEquals("alice", ((TaldelorUser) gag[0]).getUsername());
        // The duration arrives as a long, so the list compares it against 60L.
        assertEquals(Arrays.asList(true, ROOM, 60L), Arrays.asList(gag[1], gag[2], gag[3]));
        TaldelorTextMessage text = new TaldelorTextMessage("t", 1L, ROOM, new TaldelorUser("alice"));
        text.setText("hi");
        alice.sendMessageToTarget(text);
        // The send after the gag is alice's first send in this test, and it must be refused with
        // code 403.
        assertEquals(403, a.await("onSendMessage", 1)[1]);
    }
}
