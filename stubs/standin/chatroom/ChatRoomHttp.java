/*
 * Stand-in for the chat-room HTTP API (AppPortlet_V2), part of ChatRoomServer: the chat-server
 * address lookup, room list, user info, profile change, report, upload and file download, keyword
 * list, chat history and machine registration. Parameters come as "k=v&" pairs, POSTed under the
 * commands' RC4 key (HttpCommand.getSecretKey) and answered with JSON under the same key;
 * RegMachine (GET, plain JSON) and files (GET <base>file/<id>, raw bytes) are not encrypted.
 * Uploads, avatars and reports live in memory; rooms and history come from ChatRoomServer.
 */
package standin.chatroom;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taldelor.api.net.command.BaseCommand;
import com.taldelor.api.utils.SecurityUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves the chat-room HTTP commands on an ephemeral loopback port from a pool of daemon threads,
 * routing each request by the path after PREFIX. File downloads and RegMachine are answered in the
 * clear. Every other command's body goes through SecurityUtil.crypt with KEY, is parsed as k=v
 * pairs and handled by command. The JSON answer goes back through crypt with the same key, and an
 * unknown command gets 404.
 */
public class ChatRoomHttp implements HttpHandler {

    static final String PREFIX = "/AppPortlet_V2/";
    /** The keyword list and its version, as GetKeyword serves it. */
    static final String KEYWORDS = "badword,scam,骗子";
    static final int KEYWORD_VERSION = 1;
    private static final byte[] KEY = new BaseCommand("").getSecretKey();

    private final ChatRoomServer server;
    private HttpServer http;
    private ExecutorService executor;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private int nextFile = 1;

    public ChatRoomHttp(ChatRoomServer server) {
        this.server = server;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(ChatRoomServer.HOST, 0), 16);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "chatroom-http");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext(PREFIX, this);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String cmd = ex.getRequestURI().getPath().substring(PREFIX.length());
            byte[] body = readAll(ex.getRequestBody());
            if (cmd.startsWith("file/")) {
                byte[] f;
                synchronized (files) {
                    f = files.get(cmd.substring(5));
                }
                reply(ex, f == null ? 404 : 200, f == null ? new byte[0] : f);
                return;
            }
            if (cmd.equals("RegMachine")) {
                Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
                int status = q.get("AppKey") != null && q.get("UID") != null ? 200 : 300;
                reply(ex, 200, new JSONObject().put("status", status).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = parse(body.length == 0 ? null
                    : new String(SecurityUtil.crypt(KEY, body), StandardCharsets.UTF_8));
            JSONObject res = command(cmd, p);
            if (res == null) {
                reply(ex, 404, new byte[0]);
                return;
            }
            reply(ex, 200, SecurityUtil.crypt(KEY, res.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // the client went away or the server is stopping
            ex.close();
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new byte[0]);
        }
    }

    private JSONObject command(String cmd, Map<String, String> p) throws Exception {
        JSONObject res = new JSONObject().put("status", 200);
        if (cmd.equals("GetChatServer")) {
            res.put("host", ChatRoomServer.HOST).put("port", server.getTcpPort());
        } else if (cmd.equals("GetRoomList")) {
            List<Long> ids = server.roomIds();
            int start = Integer.parseInt(p.get("start"));
            JSONArray list = new JSONArray();
            // Pages are fixed at 16 rooms from index start: with the three preset rooms, start 0
            // gives all three and start 3 an empty list.
            for (int i = start; i < ids.size() && i < start + 16; i++) {
                list.put(new JSONObject().put("roomID", ids.get(i)));
            }
            res.put("roomList", list);
        } else if (cmd.equals("GetUserInfo")) {
            // GetUserInfo answers only a username, which is the UID parameter echoed back; no
            // other profile field is returned.
            res.put("username", p.get("UID"));
        } else if (cmd.equals("ModifyUserInfo")) {
            if (p.get("avatar") != null) {
                synchronized (avatars) {
                    avatars.put(p.get("UID"), Base64.getDecoder().decode(p.get("avatar")));
                }
            }
        } else if (cmd.equals("Report")) {
            synchronized (reports) {
                reports.add(p);
            }
        } else if (cmd.equals("Upload")) {
            String id;
            synchronized (files) {
                id = String.valueOf(nextFile++);
                files.put(id, Base64.getDecoder().decode(p.get("data")));
            }
            res.put("url", server.getHttpUrl() + "file/" + id);
        } else if (cmd.equals("GetKeyword")) {
            res.put("keyword", KEYWORDS).put("versionNo", KEYWORD_VERSION);
        } else if (cmd.equals("GetChatMsgHistory")) {
            res.put("msgList", history(p));
        } else {
            return null;
        }
        return res;
    }

    /**
     * The stored messages of the receiver up to the cursor (MessageIndex or LastMsgID; both are the
     * message index here), the cursor itself included when IsInclude is 1: the newest "count" of
     * them, oldest first.
     */
    private JSONArray history(Map<String, String> p) throws Exception {
        long cursor = Long.parseLong(p.containsKey("MessageIndex") ? p.get("MessageIndex") : p.get("LastMsgID"));
        boolean include = "1".equals(p.get("IsInclude"));
        int count = Integer.parseInt(p.get("count"));
        List<ChatRoomServer.Stored> hits = new ArrayList<ChatRoomServer.Stored>();
        for (ChatRoomServer.Stored s : server.history(Integer.parseInt(p.get("ReceiverType")), p.get("ReceiverID"))) {
            if (s.index < cursor || (include && s.index == cursor)) {
                hits.add(s);
            }
        }
        JSONArray list = new JSONArray();
        for (ChatRoomServer.Stored s : hits.subList(Math.max(0, hits.size() - count), hits.size())) {
            list.put(new JSONObject().put("msgContent", Base64.getEncoder().encodeToString(s.data))
                    .put("senderDate", s.time).put("msgIndex", s.index).put("msgID", s.index)
                    .put("msgType", s.msgType).put("senderID", s.sender));
        }
        return list;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (query == null) {
            return m;
        }
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
