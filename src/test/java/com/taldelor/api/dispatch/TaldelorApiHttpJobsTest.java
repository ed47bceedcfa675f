/*
 * Exercises the HTTP-backed jobs of TaldelorApiImpl under Robolectric against a ChatRoomServer
 * that is started fresh for each test and stopped after it. Each test registers the shared
 * Recorder as a listener, starts a job and waits through done. done blocks on the job's future and
 * then drains the main looper, so callbacks posted there have run before the Recorder is read.
 * Each result is checked twice: as the future's integer code and as the arguments the Recorder
 * captured under each callback name.
 */
package com.taldelor.api.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.net.command.UploadCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.chatroom.ChatRoomServer;

/**
 * The HTTP jobs of TaldelorApiImpl against the stand-in chat-room server.
 */
@RunWith(RobolectricTestRunner.class)
public class TaldelorApiHttpJobsTest {

    private ChatRoomServer server;

    private TaldelorApiImpl api;

    /**
     * Receives the listener callbacks, which the tests read back by callback name through last,
     * all and count.
     */
    private final Recorder rec = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new ChatRoomServer();
        server.start();
        // Recorder.api binds a client for the user alice to this server; the HTTP jobs below run
        // without any login call.
        api = Recorder.api(server, "alice");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits up to ten seconds for the job's code, then idles the main looper so that callbacks
     * queued there have run. Without the idle, the Recorder could be read before the listener was
     * called.
     */
    private static int done(TaldelorRequestFuture f) throws Exception {
        int code = f.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return code;
    }

    @Test
    public void roomList() throws Exception {
        api.addRoomListener(rec);

        assertEquals(0, done(api.getRoomList(0)));

        // The callback's first and third arguments are both 0. Its second is the server's rooms
        // 1001, 1002 and 1003 in that order, compared by TaldelorRoom equality.
        Object[] c = rec.last("onGetRoomList");
        assertEquals(0, c[0]);
        assertEquals(Arrays.asList(new TaldelorRoom(1001), new TaldelorRoom(1002), new TaldelorRoom(1003)), c[1]);
        assertEquals(0, c[2]);
    }

    @Test
    public void userInfo() throws Exception {
        api.addUserListener(rec);

        assertEquals(0, done(api.getUserInfo(new TaldelorUser("bob"))));

        // onGetUser carries the looked-up user first and the code second.
        assertEquals("bob", ((TaldelorUser) rec.last("onGetUser")[0]).getUsername());
        assertEquals(0, rec.last("onGetUser")[1]);
    }

    @Test
    public void modifyOwnProfileOnly() throws Exception {
        api.addUserListener(rec);
        TaldelorUser self = new TaldelorUser("alice");

        // alice, the name the client was built with, may change her own profile, here with an 8x8
        // bitmap, and gets code 0.
        assertEquals(0, done(api.modifyUserInfo(self, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));

        assertEquals(self, rec.last("onModifyUser")[0]);
        assertEquals(0, rec.last("onModifyUser")[1]);
        // Any other user is rejected synchronously with IllegalArgumentException, so there is no
        // future to await.
        try {
            api.modifyUserInfo(new TaldelorUser("bob"), null);
            fail("only the own profile may be modified");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void reportRoomMessage() throws Exception {
        api.addUserListener(rec);
        TaldelorUser bob = new TaldelorUser("bob");
        TaldelorTextMessage msg = new TaldelorTextMessage("id", 1L, new TaldelorRoom(1001), bob);
        msg.setText("buy now");
        msg.setRecordID("n3");

        // report takes the reported user, 1, null and the message; onReport echoes the user with
        // code 0.
        assertEquals(0, done(api.report(bob, 1, null, msg)));

        assertEquals(bob, rec.last("onReport")[0]);
        assertEquals(0, rec.last("onReport")[1]);
    }

    @Test
    public void downloadWithProgress() throws Exception {
        // A 2500-byte repeating pattern, so any lost or reordered chunk changes the reassembled
        // bytes.
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        UploadCommand up = new UploadCommand();
        up.setData(data);
        // The data is put on the server with a raw UploadCommand through an AbsHttpQueue on the
        // same config; waiting on it makes up.getUrl available for the download.
        new AbsHttpQueue(Recorder.config(server)).post(up).get(10, TimeUnit.SECONDS);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl.bin");
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.bin");

        assertEquals(0, done(api.downloadRes(up.getUrl(), file.getPath(), rec)));
        // A URL with no uploaded file behind it yields code 304 rather than an exception, through
        // both the future and onDownloadRes.
        assertEquals(304, done(api.downloadRes(server.getHttpUrl() + "file/999", missing.getPath(), rec)));

        List<Object[]> progress = rec.all("onProgressUpdate");
        // The three progress calls all come from the first download, since their chunks alone
        // rebuild the data; the failed download adds none. Each call carries the total 2500 as its
        // third argument and a chunk as its fifth.
        assertEquals(3, progress.size());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (Object[] p : progress) {
            assertEquals(2500L, p[2]);
            got.write((byte[]) p[4]);
        }
        // The last progress call reports 2500 as its fourth argument.
        assertEquals(2500L, progress.get(2)[3]);
        assertArrayEquals(data, got.toByteArray());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList(up.getUrl(), file.getPath(), 0), Arrays.asList(rec.all("onDownloadRes").get(0)));
        assertEquals(304, rec.all("onDownloadRes").get(1)[2]);
        // The failed download still leaves a file at its path.
        assertTrue(missing.exists());
    }

    @Test
    public void listenersAddedOnceAndRemoved() throws Exception {
        // The same listener added twice is registered once and a null listener is ignored, so one
        // room-list job gives exactly one callback.
        api.addRoomListener(rec);
        api.addRoomListener(rec);
        api.addRoomListener(null);
        done(api.getRoomList(0));
        assertEquals(1, rec.count("onGetRoomList"));

        // After removal, a second job leaves the count at 1.
        api.removeRoomListener(rec);
        done(api.getRoomList(0));
        assertEquals(1, rec.count("onGetRoomList"));

        api.addRoomListener(rec);
        // removeAllRoomListener also drops a listener that was just added again, so the third job
        // adds nothing.
        api.removeAllRoomListener();
        done(api.getRoomList(0));
        assertEquals(1, rec.count("onGetRoomList"));
    }
}
