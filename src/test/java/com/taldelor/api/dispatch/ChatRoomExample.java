/*
 * Each step of run calls the API and then blocks in until on a field of User that the matching
 * listener fills. This chains login, room list, entering the room, sending a message and reading
 * history strictly in order. A field left at null means that callback has not fired yet, so every
 * wait condition is a null check. connect wires each user's listeners before any call is made.
 * Callbacks only run when until idles the main looper, which is the looper both AbsHandlers use.
 */
package com.taldelor.api.dispatch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.chatroom.ChatRoomServer;

/**
 * The library's caller, as an app would be: starts the stand-in chat-room server, builds the Abs
 * objects and a TaldelorApiImpl for two users, logs both in, lists the rooms, enters the first,
 * sends a text that the other user receives and reads it back from the room's history. Listeners
 * run on the main looper, which is idled as Android's would run. Not a test: run it with
 * {@code mvn test -Dtest=ChatRoomExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomExample {

    /** Prints what one user's listeners are told and keeps the last answers. */
    static class User implements TaldelorLoginListener, TaldelorRoomListener, TaldelorChatListener {
        /**
         * Every answer field stays null until its callback fires, which is how run's waits tell an
         * answer from none.
         */
        final String name;
        /**
         * An Integer rather than an int, so null can mean no answer while any code, including 0,
         * means answered.
         */
        Integer login;
        List<TaldelorRoom> rooms;
        Integer entered;
        TaldelorMessage sent;
        TaldelorMessage received;
        List<TaldelorMessage> history;

        User(String name) {
            this.name = name;
        }

        public void onLogin(String appKey, String username, int code) {
            System.out.println(name + ": logged in, code " + code);
            login = code;
        }

        public void onLogout(String appKey, String username, int code) {
            System.out.println(name + ": logged out, code " + code);
        }

        public void onEnterRoom(String appKey, String username, TaldelorRoom room, String chatToken, int code) {
            System.out.println(name + ": entered room " + room.getRoomID() + ", newest record " + chatToken
                    + ", code " + code);
            entered = code;
        }

        public void onLeaveRoom(String appKey, String username, TaldelorRoom room, int code) {
            System.out.println(name + ": left room " + room.getRoomID() + ", code " + code);
        }

        public void onGetRoomList(String appKey, String username, int page, List<TaldelorRoom> list, int code) {
            List<Long> ids = new ArrayList<Long>();
            for (TaldelorRoom r : list) {
                ids.add(r.getRoomID());
            }
            System.out.println(name + ": rooms on page " + page + ": " + ids + ", code " + code);
            // run later takes the first element, so the server must list at least one room on page
            // 0.
            rooms = list;
        }

        public void onGetRoomUserList(String appKey, String username, TaldelorRoom room, int page,
                List<TaldelorUser> list, int code) {
        }

        public void onSendMessage(String appKey, String username, TaldelorMessage msg, int code) {
            System.out.println(name + ": sent " + describe(msg) + ", code " + code);
            sent = msg;
        }

        public void onReceiveMessage(String appKey, String username, TaldelorMessage msg) {
            System.out.println(name + ": received " + describe(msg));
            received = msg;
        }

        public void onStartTalkTo(String appKey, String username, TaldelorTargetable target, WhineMode mode,
                boolean toRoom) {
        }

        public void onStopTalkTo(String appKey, String username, TaldelorTargetable target, WhineMode mode,
                boolean toRoom, TaldelorVoiceMessage msg, long duration, int code) {
        }

        public void onGetHistoryMessages(String appKey, String username, TaldelorTargetable target, String msgId,
                List<TaldelorMessage> list, boolean backward, int code) {
            System.out.println(name + ": history up to " + msgId + ", code " + code + ":");
            for (TaldelorMessage m : list) {
                System.out.println("    " + describe(m));
            }
            history = list;
        }
    }

    static String describe(TaldelorMessage m) {
        // Only text messages show their text in quotes; any other message kind is shown as the
        // word "message".
        String text = m instanceof TaldelorTextMessage ? "\"" + ((TaldelorTextMessage) m).getText() + "\"" : "message";
        // Any target that is not a room is cast to TaldelorUser, so a message to a user prints
        // that user's name.
        String to = m.getTarget() instanceof TaldelorRoom ? "room " + ((TaldelorRoom) m.getTarget()).getRoomID()
                : ((TaldelorUser) m.getTarget()).getUsername();
        // The result reads like "\"Hello, room!\" from alice to room N (record R)", with the room
        // id and the record id taken from the message.
        return text + " from " + m.getSender().getUsername() + " to " + to + " (record " + m.getRecordID() + ")";
    }

    static TaldelorAPI connect(ChatRoomServer server, User user) {
        Bundle bundle = new Bundle();
        bundle.putString("taldelor.app.streamType", "3");
        bundle.putString("taldelor_version", "1.0");
        bundle.putString("taldelor.http.url", server.getHttpUrl());
        AbsBundle cfg = new AbsBundle(bundle);
        // Both AbsHandler instances post to the main looper, so listener callbacks run only when
        // that looper is idled, as until does.
        TaldelorAPI api = new TaldelorApiImpl(new AbsContext(RuntimeEnvironment.getApplication()), "example-app",
                user.name, cfg, new AbsHandler(Looper.getMainLooper()), new AbsHttpQueue(cfg),
                new AbsHandler(Looper.getMainLooper()));
        // The listeners are added before login so that no early callback is missed.
        api.addLoginListener(user);
        api.addRoomListener(user);
        api.addChatListener(user);
        return api;
    }

    /**
     * Written as an interface with an anonymous class, so run can pass each wait condition to
     * until.
     */
    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds. */
    static void until(Condition c) throws InterruptedException {
        // A 10-second deadline turns a missing answer into an IllegalStateException instead of a
        // hang.
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no answer in time");
            }
            // The short sleep lets the API's other threads make progress between idles.
            Thread.sleep(10);
            // Idling runs whatever callbacks have been posted so far, and those are what set the
            // fields the condition reads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        ChatRoomServer server = new ChatRoomServer();
        // The server must be started before connect, because its HTTP URL goes into each API's
        // settings.
        server.start();
        System.out.println("stand-in chat-room server: TCP port " + server.getTcpPort() + ", HTTP "
                + server.getHttpUrl());
        // The finally block stops the server even when a wait times out or a step throws.
        try {
            final User alice = new User("alice");
            final User bob = new User("bob");
            TaldelorAPI aliceApi = connect(server, alice);
            TaldelorAPI bobApi = connect(server, bob);

            // Both logins are issued before the single wait, so they proceed side by side.
            aliceApi.login();
            bobApi.login();
            until(new Condition() {
                public boolean holds() {
                    return alice.login != null && bob.login != null;
                }
            });

            aliceApi.getRoomList(0);
            until(new Condition() {
                public boolean holds() {
                    return alice.rooms != null;
                }
            });

            TaldelorRoom room = alice.rooms.get(0);
            aliceApi.enterRoom(room);
            // Bob enters too, because only users in the room receive the text sent to it.
            bobApi.enterRoom(room);
            until(new Condition() {
                public boolean holds() {
                    return alice.entered != null && bob.entered != null;
                }
            });

            // A random UUID serves as the message id, and the current time as its timestamp.
            TaldelorTextMessage text = new TaldelorTextMessage(UUID.randomUUID().toString(),
                    System.currentTimeMillis(), room, new TaldelorUser(alice.name));
            text.setText("Hello, room!");
            aliceApi.sendMessageToTarget(text);
            until(new Condition() {
                public boolean holds() {
                    return alice.sent != null && bob.received != null;
                }
            });

            // The history is asked for from the record id that alice's send callback reported, so
            // this step needs that callback first.
            aliceApi.getHistoryMessage(room, alice.sent.getRecordID(), 10, true);
            until(new Condition() {
                public boolean holds() {
                    return alice.history != null;
                }
            });

            aliceApi.logout();
            bobApi.logout();
            // Logouts are not waited on; one idle only delivers whatever callbacks have already
            // been posted.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
    }
}
