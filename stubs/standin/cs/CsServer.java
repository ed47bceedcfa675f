/*
 * Stand-in for the customer-service servers that the com.weldazo CS SDK talks to: the login
 * server (L, 3000 -> 3001) and the session server (U, 3002 and on) on one TCP port (3001 points
 * back at it), plus the HTTP API and file server (CsHttp). Frames are [flag u8][len u16][id u16]
 * [body], little-endian; encrypted bodies (flag 1) are zero-padded to a multiple of 8 and run
 * through AES/CTR/NoPadding with the login's 32-byte session key and a zero IV. An agent answers
 * each customer message with the same type and data; offline messages wait until the user's next
 * login. Defaults are the manifest settings: TCP 127.0.0.1:18600, HTTP 127.0.0.1:18680.
 */
package standin.cs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CsServer {

    static final String HOST = "127.0.0.1";
    static final int TCP_PORT = 18600;
    static final int HTTP_PORT = 18680;

    /** The agent 3200 assigns: CS id, name, head colour. */
    static final long AGENT_ID = 501;
    static final String AGENT_NAME = "客服小美";
    static final int AGENT_COLOR = 0x3F7FBF;

    public static final String WELCOME = "您好，客服小美为您服务！";

    private ServerSocket serverSocket;
    private final List<Link> links = new ArrayList<Link>();
    final Map<String, User> users = new HashMap<String, User>();
    private long nextUid = 10001;
    private long nextSession = 1;
    private final SecureRandom random = new SecureRandom();
    private CsHttp http;

    public synchronized void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(HOST, TCP_PORT));
        http = new CsHttp(this);
        try {
            http.start();
        } catch (IOException e) {
            // a start that is tried again binds both ports anew
            ss.close();
            throw e;
        }
        serverSocket = ss;
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept(ss);
            }
        }, "cs-server-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        List<Link> all;
        synchronized (this) {
            if (serverSocket == null) {
                return;
            }
            closeQuietly(serverSocket);
            serverSocket = null;
            all = new ArrayList<Link>(links);
            links.clear();
        }
        // outside the lock, so that a request being answered can finish
        http.stop();
        for (Link l : all) {
            l.close();
        }
    }

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                Link l = new Link(s);
                synchronized (this) {
                    if (serverSocket != ss) {
                        l.close();
                        return;
                    }
                    links.add(l);
                }
                Thread t = new Thread(l, "cs-server-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- test hooks ----

    /** Whether the user has a registered session link (3003 sent, not dropped). */
    public synchronized boolean isOnline(String account) {
        User u = users.get(account);
        return u != null && u.link != null;
    }

    /** Keep-alives (3006) received from the user. */
    public synchronized int keepAlives(String account) {
        User u = users.get(account);
        return u == null ? 0 : u.keepAlives;
    }

    /** The account stored by BindAccount, or null. */
    public synchronized String boundAccount(String account) {
        User u = users.get(account);
        return u == null ? null : u.bound;
    }

    /** An agent's offline text (3214): sent now if the user is online, else after the next login. */
    public void pushMessage(String account, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        Out b = new Out().u32(AGENT_ID).u8(0).u32(now()).u16(data.length).bytes(data);
        Link l;
        synchronized (this) {
            User u = user(account);
            if (u.link == null) {
                u.offline.add(b.toByteArray());
                return;
            }
            l = u.link;
        }
        l.send(3214, b.toByteArray());
    }

    /** Closes the user's session link, as a lost network would. */
    public void dropConnection(String account) {
        Link l = linkOf(account);
        if (l != null) {
            l.close();
        }
    }

    // ---- state ----

    private synchronized Link linkOf(String account) {
        User u = users.get(account);
        return u == null ? null : u.link;
    }

    synchronized User user(String account) {
        User u = users.get(account);
        if (u == null) {
            u = new User(nextUid++);
            users.put(account, u);
        }
        return u;
    }

    synchronized User userByUid(String uid) {
        for (User u : users.values()) {
            if (String.valueOf(u.uid).equals(uid)) {
                return u;
            }
        }
        return null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static class User {
        final long uid;
        byte[] key;
        Link link;
        String bound;
        int keepAlives;
        final List<byte[]> offline = new ArrayList<byte[]>();

        User(long uid) {
            this.uid = uid;
        }
    }

    /** One TCP connection: an L login (3000) or a U session (3002 and on). */
    class Link implements Runnable {
        final Socket socket;
        final OutputStream out;
        User user;
        byte[] key;
        long sessionId;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[5];
                for (;;) {
                    in.readFully(head);
                    In h = new In(head);
                    h.u8(); // flag
                    int len = h.u16();
                    int id = h.u16();
                    byte[] body = new byte[len];
                    in.readFully(body);
                    if (head[0] != 0) {
                        if (key == null) {
                            continue;
                        }
                        body = aes(key, body);
                    }
                    handle(id, new In(body));
                }
            } catch (Exception e) {
                // end of stream or closed
            } finally {
                close();
            }
        }

        private void handle(int id, In in) throws IOException {
            switch (id) {
            case 3000: {
                in.bytes(4); // "2008"
                in.u8(); // login type
                String account = in.s8();
                User u;
                byte[] k = new byte[32];
                random.nextBytes(k);
                synchronized (CsServer.this) {
                    u = user(account);
                    u.key = k;
                }
                byte[] ip = Arrays.copyOf(HOST.getBytes(StandardCharsets.US_ASCII), 16);
                send(3001, new Out().u8(0).bytes(ip).u16(TCP_PORT).u32(u.uid).bytes(k).u8(0).toByteArray(), false);
                break;
            }
            case 3002: {
                in.bytes(4);
                in.s8(); // terminal
                byte[] k = in.bytes(32);
                long uid = in.u32();
                User u = userByUid(String.valueOf(uid));
                Link old = null;
                synchronized (CsServer.this) {
                    if (u == null || u.key == null || !Arrays.equals(u.key, k)) {
                        u = null;
                    } else {
                        old = u.link;
                        u.link = this;
                        user = u;
                        key = k;
                    }
                }
                if (u == null) {
                    send(3003, new Out().u8(1).toByteArray(), false);
                    break;
                }
                if (old != null && old != this) {
                    old.close();
                }
                send(3003, new Out().u8(0).toByteArray());
                List<byte[]> queued;
                synchronized (CsServer.this) {
                    queued = new ArrayList<byte[]>(u.offline);
                    u.offline.clear();
                }
                for (byte[] b : queued) {
                    send(3214, b);
                }
                break;
            }
            case 3006:
                synchronized (CsServer.this) {
                    if (user != null) {
                        user.keepAlives++;
                    }
                }
                break;
            case 3200: {
                synchronized (CsServer.this) {
                    sessionId = nextSession++;
                }
                send(3201, new Out().u32(sessionId).u32(AGENT_ID).u8(0).toByteArray());
                break;
            }
            case 3208: {
                long sid = in.u32();
                int result = sid == sessionId ? 0 : 1;
                if (result == 0) {
                    sessionId = 0;
                }
                send(3209, new Out().u32(sid).u8(result).toByteArray());
                break;
            }
            case 3211: {
                long sid = in.u32();
                int type = in.u8();
                byte[] data = in.bytes(in.u16());
                boolean ok = sessionId != 0 && sid == sessionId;
                send(3212, new Out().u32(sessionId).u8(ok ? 0 : 1).toByteArray());
                if (ok) {
                    send(3213, new Out().u32(sessionId).u8(type).u32(now()).u16(data.length).bytes(data).toByteArray());
                }
                break;
            }
            case 3218:
            case 3221: {
                long sid = in.u32();
                send(id + 1, new Out().u32(sid).u8(sid == sessionId ? 0 : 1).toByteArray());
                break;
            }
            default:
                // 3220 voice data and ids without a reply
                break;
            }
        }

        void send(int id, byte[] body) {
            send(id, body, key != null);
        }

        synchronized void send(int id, byte[] body, boolean encrypt) {
            try {
                int len = body.length;
                if (encrypt) {
                    body = Arrays.copyOf(body, len + 8 - len % 8);
                    body = aes(key, body);
                    len = body.length;
                }
                out.write(new Out().u8(encrypt ? 1 : 0).u16(len).u16(id).bytes(body).toByteArray());
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            synchronized (CsServer.this) {
                links.remove(this);
                if (user != null && user.link == this) {
                    user.link = null;
                }
            }
            closeQuietly(socket);
        }
    }

    static byte[] aes(byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /** Little-endian body writer. */
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Out u32(long v) {
            return u16((int) v).u16((int) (v >> 16));
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    /** Little-endian body reader. */
    static class In {
        final byte[] b;
        int pos;

        In(byte[] b) {
            this.b = b;
        }

        int u8() {
            return b[pos++] & 0xff;
        }

        int u16() {
            return u8() | u8() << 8;
        }

        long u32() {
            return (u16() | (long) u16() << 16);
        }

        byte[] bytes(int n) {
            byte[] r = Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return r;
        }

        String s8() {
            return new String(bytes(u8()), StandardCharsets.UTF_8);
        }
    }
}
