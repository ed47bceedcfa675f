/*
 * Stand-in for the chat-room servers that com.taldelor.api's ChatConnection talks to: the main
 * chat server (login, rooms and their members, messages relayed and stored for history, the
 * microphone, notices) and one voice server per room, named in the room's ServerInfoPacket
 * (voice login with that key and channel; live voice relayed to the room's other members), all
 * on 127.0.0.1 at free ports, plus the HTTP API (ChatRoomHttp). Frames are the library's own:
 * Packet.encode/read with the CommandType ids. State lives in memory.
 */
package standin.chatroom;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.packet.EnterRoomRequest;
import com.taldelor.api.net.packet.EnterRoomResponse;
import com.taldelor.api.net.packet.ChannelVoicePacket;
import com.taldelor.api.net.packet.GrabMicRequest;
import com.taldelor.api.net.packet.GrabMicResponse;
import com.taldelor.api.net.packet.LeaveRoomRequest;
import com.taldelor.api.net.packet.LeaveRoomResponse;
import com.taldelor.api.net.packet.LoginRequest;
import com.taldelor.api.net.packet.LoginResponse;
import com.taldelor.api.net.packet.LogoutRequest;
import com.taldelor.api.net.packet.NoticePacket;
import com.taldelor.api.net.packet.ReleaseMicRequest;
import com.taldelor.api.net.packet.ReleaseMicResponse;
import com.taldelor.api.net.packet.RoomMessagePacket;
import com.taldelor.api.net.packet.RoomUserListRequest;
import com.taldelor.api.net.packet.RoomUserListResponse;
import com.taldelor.api.net.packet.RoomVoiceCheckRequest;
import com.taldelor.api.net.packet.SendRoomMessageRequest;
import com.taldelor.api.net.packet.SendRoomMessageResponse;
import com.taldelor.api.net.packet.SendUserMessageRequest;
import com.taldelor.api.net.packet.SendUserMessageResponse;
import com.taldelor.api.net.packet.ServerInfoPacket;
import com.taldelor.api.net.packet.UserMessagePacket;
import com.taldelor.api.net.packet.VoiceBeginPacket;
import com.taldelor.api.net.packet.VoiceEndPacket;
import com.taldelor.api.net.packet.VoiceLoginRequest;
import com.taldelor.api.net.packet.VoiceLoginResponse;
import com.taldelor.api.net.packet.VoiceLogoutRequest;
import com.taldelor.api.net.type.NoticeType;
import com.taldelor.api.net.type.TargetType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the main chat server and one voice listener per preset room on ephemeral loopback ports,
 * and reads each accepted link on its own daemon thread. Every packet is handled while holding the
 * server's lock, so rooms, online users and stored messages are only touched under it. Login
 * assigns a per-user id and a session. Entering a room sends the room's voice address, random key
 * and channel, and the voice link must log in with these before its audio is relayed. A closed
 * main link logs its user out of every room.
 */
public class ChatRoomServer {

    public static final String HOST = "127.0.0.1";
    /** The preset rooms. */
    static final long[] ROOM_IDS = {1001, 1002, 1003};
    static final int USERS_PER_PAGE = 20;

    /** One stored message; receiverType 1 room (receiverId = room id), 0 user. */
    public static class Stored {
        public long index;
        public String sender;
        public String receiverId;
        public int receiverType;
        public int msgType;
        public byte[] data;
        public long time;
    }

    private ServerSocket serverSocket;
    private final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
    private final Map<String, Client> online = new HashMap<String, Client>();
    private final Map<String, Long> userIds = new HashMap<String, Long>();
    private final List<Client> clients = new ArrayList<Client>();
    private final List<Stored> stored = new ArrayList<Stored>();
    private long nextSession = 1;
    private long nextIndex = 1;
    private final SecureRandom random = new SecureRandom();
    private ChatRoomHttp http;

    public void start() throws IOException {
        serverSocket = listen();
        accept(serverSocket, null);
        long channel = 1;
        for (long id : ROOM_IDS) {
            Room r = new Room(id, channel++);
            random.nextBytes(r.key);
            r.voice = listen();
            rooms.put(id, r);
            accept(r.voice, r);
        }
        http = new ChatRoomHttp(this);
        http.start();
    }

    public void stop() {
        close(serverSocket);
        List<Client> all;
        synchronized (this) {
            for (Room r : rooms.values()) {
                close(r.voice);
            }
            all = new ArrayList<Client>(clients);
        }
        for (Client c : all) {
            close(c.socket);
        }
        if (http != null) {
            http.stop();
        }
    }

    public String getHttpUrl() {
        return "http://" + HOST + ":" + http.getPort() + ChatRoomHttp.PREFIX;
    }

    public int getTcpPort() {
        return serverSocket.getLocalPort();
    }

    public List<Long> roomIds() {
        return new ArrayList<Long>(rooms.keySet());
    }

    /** The stored messages to one receiver, oldest first. */
    public synchronized List<Stored> history(int receiverType, String receiverId) {
        List<Stored> list = new ArrayList<Stored>();
        for (Stored s : stored) {
            if (s.receiverType == receiverType && s.receiverId.equals(receiverId)) {
                list.add(s);
            }
        }
        return list;
    }

    /** Test hook: gags a user in a room and tells them so. */
    public synchronized void gag(String user, long roomId, long duration) {
        Room r = rooms.get(roomId);
        r.gagged.add(user);
        NoticePacket n = new NoticePacket();
        n.setNotice(NoticeType.ENT_NOTICE, new String[] {user}, new long[] {0, roomId, duration});
        send(online.get(user), n);
    }

    /** Test hook: the server takes the microphone back; every member, the speaker too, is told. */
    public synchronized void takeMic(long roomId) {
        Room r = rooms.get(roomId);
        if (r.speaker != null) {
            endTalk(r, true);
        }
    }

    private static ServerSocket listen() throws IOException {
        ServerSocket s = new ServerSocket();
        s.bind(new InetSocketAddress(HOST, 0));
        return s;
    }

    private void accept(final ServerSocket ss, final Room room) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    final Socket s;
                    try {
                        s = ss.accept();
                    } catch (IOException e) {
                        return;
                    }
                    Thread reader = new Thread(new Runnable() {
                        public void run() {
                            serve(s, room);
                        }
                    }, room == null ? "chatroom-main" : "chatroom-voice-" + room.id);
                    reader.setDaemon(true);
                    reader.start();
                }
            }
        }, "chatroom-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Reads one link: the main server's when room is null, else that room's voice server's. */
    private void serve(Socket s, Room room) {
        Client c = null;
        try {
            s.setTcpNoDelay(true);
            c = new Client(s);
            synchronized (this) {
                clients.add(c);
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                Packet p = Packet.read(in);
                if (p == null) {
                    continue;
                }
                synchronized (this) {
                    if (room == null) {
                        handle(c, p);
                    } else {
                        handleVoice(room, c, p);
                    }
                }
            }
        } catch (IOException e) {
            // link closed
        } finally {
            synchronized (this) {
                if (c != null) {
                    clients.remove(c);
                    if (room == null) {
                        drop(c);
                    } else if (c.user != null && room.voiceMembers.get(c.user) == c) {
                        room.voiceMembers.remove(c.user);
                    }
                }
            }
            close(s);
        }
    }

    private void handle(Client c, Packet p) {
        if (p instanceof LoginRequest) {
            LoginRequest req = (LoginRequest) p;
            LoginResponse res = new LoginResponse();
            // An empty user or app key fails with 33; a second login by the same user drops and
            // closes the earlier link first.
            if (req.getUser().isEmpty() || req.getAppKey().isEmpty()) {
                res.setResult(33, 0, 0);
            } else {
                Client old = online.get(req.getUser());
                if (old != null) {
                    drop(old);
                    close(old.socket);
                }
                c.user = req.getUser();
                Long id = userIds.get(c.user);
                if (id == null) {
                    // User ids are handed out in first-login order and kept across logins: the
                    // first user seen gets 1, the second gets 2.
                    id = Long.valueOf(userIds.size() + 1);
                    userIds.put(c.user, id);
                }
                c.session = nextSession++;
                online.put(c.user, c);
                res.setResult(0, id, c.session);
            }
            reply(c, p, res);
            return;
        }
        if (c.user == null) {
            return;
        }
        if (p instanceof LogoutRequest) {
            drop(c);
        } else if (p instanceof EnterRoomRequest) {
            long id = ((EnterRoomRequest) p).getRoomId();
            Room r = rooms.get(id);
            EnterRoomResponse res = new EnterRoomResponse();
            if (r == null) {
                res.setResult(39, id, 0);
                reply(c, p, res);
                return;
            }
            r.members.add(c.user);
            res.setResult(0, id, newestIndex(r));
            reply(c, p, res);
            ServerInfoPacket info = new ServerInfoPacket();
            info.setServerInfo(TargetType.ROOM.ordinal(), id, HOST, r.voice.getLocalPort(), r.key, r.channelId);
            send(c, info);
        } else if (p instanceof LeaveRoomRequest) {
            long id = ((LeaveRoomRequest) p).getRoomId();
            Room r = rooms.get(id);
            if (r != null) {
                leave(r, c.user);
            }
            LeaveRoomResponse res = new LeaveRoomResponse();
            res.setResult(r == null ? 39 : 0, id);
            reply(c, p, res);
        } else if (p instanceof RoomUserListRequest) {
            RoomUserListRequest req = (RoomUserListRequest) p;
            Room r = rooms.get(req.getRoomId());
            RoomUserListResponse res = new RoomUserListResponse();
            if (r == null) {
                res.setResult(39, new String[0]);
            } else {
                List<String> names = new ArrayList<String>(r.members);
                // The page byte is taken unsigned (& 0xff); with 20 per page, page 1 of 25 members
                // yields members 20 to 24, and a page past the end yields an empty list.
                int from = Math.min(names.size(), (req.getPage() & 0xff) * USERS_PER_PAGE);
                int to = Math.min(names.size(), from + USERS_PER_PAGE);
                res.setResult(0, names.subList(from, to).toArray(new String[0]));
            }
            reply(c, p, res);
        } else if (p instanceof SendRoomMessageRequest) {
            SendRoomMessageRequest req = (SendRoomMessageRequest) p;
            Room r = rooms.get(req.getRoomId());
            SendRoomMessageResponse res = new SendRoomMessageResponse();
            if (r == null || !r.members.contains(c.user)) {
                res.setResult(39, 0);
            } else if (r.gagged.contains(c.user)) {
                res.setResult(40, 0);
            } else {
                Stored s = store(c.user, 1, String.valueOf(r.id), req.getType().ordinal(), req.getData());
                res.setResult(0, s.index);
                RoomMessagePacket m = new RoomMessagePacket();
                m.setMessage(r.id, c.user, req.getType(), s.time, s.index, s.data);
                for (String u : r.members) {
                    if (!u.equals(c.user)) {
                        send(online.get(u), m);
                    }
                }
            }
            reply(c, p, res);
        } else if (p instanceof SendUserMessageRequest) {
            SendUserMessageRequest req = (SendUserMessageRequest) p;
            Stored s = store(c.user, 0, req.getUser(), req.getType().ordinal(), req.getData());
            SendUserMessageResponse res = new SendUserMessageResponse();
            res.setResult(0, s.index);
            reply(c, p, res);
            UserMessagePacket m = new UserMessagePacket();
            m.setMessage(c.user, req.getType(), s.time, s.index, s.data);
            send(online.get(req.getUser()), m);
        } else if (p instanceof GrabMicRequest) {
            Room r = rooms.get(((GrabMicRequest) p).getRoomId());
            GrabMicResponse res = new GrabMicResponse();
            if (r == null || !r.members.contains(c.user)) {
                res.setResult(39, 0);
                reply(c, p, res);
            } else if (r.speaker != null) {
                res.setResult(37, 0);
                reply(c, p, res);
            } else {
                r.speaker = c.user;
                r.talk = c.session;
                res.setResult(0, r.talk);
                reply(c, p, res);
                VoiceBeginPacket b = new VoiceBeginPacket();
                b.setVoiceBegin(r.id, c.user, r.talk);
                for (String u : r.members) {
                    if (!u.equals(c.user)) {
                        send(online.get(u), b);
                    }
                }
            }
        } else if (p instanceof ReleaseMicRequest) {
            long id = ((ReleaseMicRequest) p).getRoomId();
            Room r = rooms.get(id);
            if (r != null && c.user.equals(r.speaker)) {
                endTalk(r, false);
            }
            ReleaseMicResponse res = new ReleaseMicResponse();
            res.setResult(0, id);
            reply(c, p, res);
        }
    }

    private void handleVoice(Room r, Client c, Packet p) {
        if (p instanceof VoiceLoginRequest) {
            VoiceLoginRequest req = (VoiceLoginRequest) p;
            Client owner = online.get(req.getUser());
            VoiceLoginResponse res = new VoiceLoginResponse();
            // Voice login succeeds only for a user who is online on the main server with that
            // session, is a member of this room, and gives the room's channel and key; anything
            // else gets 34.
            if (owner != null && owner.session == req.getSessionId() && r.members.contains(req.getUser())
                    && r.channelId == req.getChannelId() && Arrays.equals(r.key, req.getKey())) {
                c.user = req.getUser();
                c.session = req.getSessionId();
                r.voiceMembers.put(c.user, c);
                res.setResult(0);
            } else {
                res.setResult(34);
            }
            reply(c, p, res);
        } else if (p instanceof VoiceLogoutRequest) {
            if (c.user != null && r.voiceMembers.get(c.user) == c) {
                r.voiceMembers.remove(c.user);
            }
        } else if (p instanceof RoomVoiceCheckRequest) {
            RoomVoiceCheckRequest req = (RoomVoiceCheckRequest) p;
            // Voice is relayed only from the current speaker's own voice link, for the current
            // talk on this channel; other frames are dropped without a reply.
            if (c.user == null || r.voiceMembers.get(c.user) != c || !c.user.equals(r.speaker)
                    || req.getChannelId() != r.channelId || req.getRequestId() != r.talk) {
                return;
            }
            ChannelVoicePacket v = new ChannelVoicePacket();
            v.setVoice(r.channelId, r.talk, req.getData());
            for (Map.Entry<String, Client> e : r.voiceMembers.entrySet()) {
                if (!e.getKey().equals(c.user)) {
                    send(e.getValue(), v);
                }
            }
        }
    }

    private Stored store(String sender, int receiverType, String receiverId, int msgType, byte[] data) {
        Stored s = new Stored();
        s.index = nextIndex++;
        s.sender = sender;
        s.receiverType = receiverType;
        s.receiverId = receiverId;
        s.msgType = msgType;
        s.data = data;
        s.time = System.currentTimeMillis();
        stored.add(s);
        return s;
    }

    private long newestIndex(Room r) {
        List<Stored> h = history(1, String.valueOf(r.id));
        return h.isEmpty() ? 0 : h.get(h.size() - 1).index;
    }

    /** Ends the room's talk: the other members are told, the speaker too when the server took it. */
    private void endTalk(Room r, boolean speakerToo) {
        VoiceEndPacket e = new VoiceEndPacket();
        e.setVoiceEnd(r.id, r.talk);
        for (String u : r.members) {
            if (speakerToo || !u.equals(r.speaker)) {
                send(online.get(u), e);
            }
        }
        r.speaker = null;
        r.talk = 0;
    }

    private void leave(Room r, String user) {
        if (user.equals(r.speaker)) {
            endTalk(r, false);
        }
        r.members.remove(user);
        r.voiceMembers.remove(user);
    }

    /** Logs a main link's user out: out of every room, offline. */
    private void drop(Client c) {
        // Only the client currently registered for its user is dropped, so closing a link replaced
        // by a newer login leaves the new one online.
        if (c.user == null || online.get(c.user) != c) {
            return;
        }
        for (Room r : rooms.values()) {
            if (r.members.contains(c.user)) {
                leave(r, c.user);
            }
        }
        online.remove(c.user);
    }

    private static void reply(Client c, Packet request, Packet answer) {
        answer.setSequence(request.getSequence());
        send(c, answer);
    }

    private static void send(Client c, Packet p) {
        if (c == null) {
            return;
        }
        try {
            c.write(p.encode());
        } catch (IOException e) {
            close(c.socket);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // closed
        }
    }

    static final class Room {
        final long id;
        final long channelId;
        final byte[] key = new byte[8];
        ServerSocket voice;
        final Set<String> members = new LinkedHashSet<String>();
        final Map<String, Client> voiceMembers = new LinkedHashMap<String, Client>();
        final Set<String> gagged = new HashSet<String>();
        String speaker;
        long talk;

        Room(long id, long channelId) {
            this.id = id;
            this.channelId = channelId;
        }
    }

    static final class Client {
        final Socket socket;
        final DataOutputStream out;
        String user;
        long session;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void write(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }
    }
}
