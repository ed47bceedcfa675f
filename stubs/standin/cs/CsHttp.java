/*
 * Stand-in for the customer-service HTTP API and file server (serverUrl = baseUrl = IMG_HOST),
 * part of CsServer. All calls are POSTs carrying UID and UKEY (hex of the session key) headers;
 * bodies sent with "ENCRYPT: AES" are "k=v&" pairs under the UID's session key (AES/CTR, zero IV,
 * zero padded). The agent's info and head, the welcome text, bound accounts and uploaded voice files
 * and photos live in memory and are served back; a stored photo is also served by GET at its URL.
 */
package standin.cs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

class CsHttp implements HttpHandler {

    private final CsServer server;
    private HttpServer http;
    private ExecutorService executor;
    /** Voice files (UploadFile) and photos (UploadPhoto), by FileID / file name. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    CsHttp(CsServer server) {
        this.server = server;
    }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(CsServer.HOST, CsServer.HTTP_PORT), 16);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "cs-server-http");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", this);
        http.start();
    }

    void stop() {
        // a delay lets a connection being accepted be closed too; with none, its client (which sets
        // no read timeout) could wait forever and hold up the app's later requests
        http.stop(1);
        executor.shutdownNow();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String cmd = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("GET".equals(ex.getRequestMethod())) {
                replyFile(ex, file(cmd));
                return;
            }
            CsServer.User user = server.userByUid(URLDecoder.decode(header(ex, "UID"), "UTF-8"));
            byte[] key;
            synchronized (server) {
                key = user == null ? null : user.key;
            }
            if (key == null || !hex(key).equalsIgnoreCase(header(ex, "UKEY"))) {
                reply(ex, 401, new byte[0]);
                return;
            }
            Map<String, byte[]> p = params(ex, body, key);
            String v;
            switch (cmd) {
            case "GetCSInfo":
                if (Long.parseLong(str(p, "CSID")) != CsServer.AGENT_ID) {
                    reply(ex, 404, new byte[0]);
                } else {
                    json(ex, "{\"name\":\"" + esc(CsServer.AGENT_NAME) + "\",\"headValue\":\"cs"
                            + CsServer.AGENT_ID + ".png\",\"level\":1}");
                }
                return;
            case "GetWelcomeMsg":
                json(ex, "{\"welcome\":\"" + esc(CsServer.WELCOME) + "\"}");
                return;
            case "getBindAccount":
                synchronized (server) {
                    v = user.bound;
                }
                json(ex, "{\"bindaccont\":\"" + esc(v == null ? "" : v) + "\"}");
                return;
            case "BindAccount":
                synchronized (server) {
                    user.bound = str(p, "pertainID");
                }
                json(ex, "{}");
                return;
            case "newGetRes":
                replyFile(ex, file(str(p, "ResID")));
                return;
            case "UploadFile": {
                String id = str(p, "FileID");
                int pos = Integer.parseInt(str(p, "Pos"));
                byte[] data = p.get("uploaded_file");
                synchronized (files) {
                    if (id == null) {
                        id = UUID.randomUUID().toString().replace("-", "");
                    }
                    byte[] old = files.containsKey(id) ? files.get(id) : new byte[0];
                    if (data == null || pos > old.length) {
                        reply(ex, 400, new byte[0]);
                        return;
                    }
                    byte[] f = Arrays.copyOf(old, pos + data.length);
                    System.arraycopy(data, 0, f, pos, data.length);
                    files.put(id, f);
                }
                json(ex, "{\"FileID\":\"" + id + "\"}");
                return;
            }
            case "GetFileInfo": {
                byte[] f = file(str(p, "FileID"));
                if (f == null) {
                    reply(ex, 404, new byte[0]);
                } else {
                    json(ex, "{\"Length\":" + f.length + "}");
                }
                return;
            }
            case "GetFile":
                replyFile(ex, file(str(p, "FileID")));
                return;
            case "UploadPhoto": {
                byte[] data = p.get("uploaded_file");
                if (data == null) {
                    reply(ex, 400, new byte[0]);
                    return;
                }
                String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                synchronized (files) {
                    files.put(name, data);
                }
                json(ex, "{\"URL\":\"" + name + "\"}");
                return;
            }
            default:
                reply(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A stored file, or the agent's head "cs<id>.png" (a solid square in the agent's colour). */
    private byte[] file(String name) throws IOException {
        if (name == null) {
            return null;
        }
        synchronized (files) {
            if (files.containsKey(name)) {
                return files.get(name);
            }
        }
        return name.equals("cs" + CsServer.AGENT_ID + ".png") ? png(64, 64, CsServer.AGENT_COLOR) : null;
    }

    private static Map<String, byte[]> params(HttpExchange ex, byte[] body, byte[] key) throws IOException {
        Map<String, byte[]> p = new HashMap<String, byte[]>();
        String type = header(ex, "Content-Type");
        if (type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
            multipart(body, boundary.replace("\"", "").trim(), p);
            return p;
        }
        boolean encrypted = "AES".equals(header(ex, "ENCRYPT"));
        if (encrypted) {
            body = CsServer.aes(key, body);
            int n = body.length;
            while (n > 0 && body[n - 1] == 0) {
                n--;
            }
            body = Arrays.copyOf(body, n);
        }
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String k = pair.substring(0, eq);
                String v = pair.substring(eq + 1);
                if (!encrypted) {
                    k = URLDecoder.decode(k, "UTF-8");
                    v = URLDecoder.decode(v, "UTF-8");
                }
                p.put(k, v.getBytes(StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void multipart(byte[] body, String boundary, Map<String, byte[]> p) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, crlf2, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                // the part ends with CRLF before the next delimiter
                p.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String str(Map<String, byte[]> p, String k) {
        byte[] v = p.get(k);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static void json(HttpExchange ex, String s) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(ex, 200, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void replyFile(HttpExchange ex, byte[] f) throws IOException {
        reply(ex, f == null ? 404 : 200, f == null ? new byte[0] : f);
    }

    private static void reply(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    /** A w x h PNG in one RGB colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
