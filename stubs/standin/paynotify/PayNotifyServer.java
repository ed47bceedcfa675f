/*
 * Stand-in for the game's payment-notify server, which GGPayServerUtil POSTs each Google Play
 * purchase to (form fields signedData, signature). It listens on 127.0.0.1 (a free port) and
 * answers 200 "success" only when signature is a valid SHA1withRSA signature of signedData under
 * the Base64 X.509 public key it is configured with (the key the app gives GGPay.init), 200 "fail"
 * otherwise.
 */
package standin.paynotify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayNotifyServer {
    private final String base64PublicKey;
    private final List<String> received = new ArrayList<String>();
    private HttpServer server;

    public PayNotifyServer(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    /** Starts listening; returns the notify URL to give GGPay.init. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notify", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleNotify(exchange);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/notify";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The signedData of every notification received, in order. */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    private void handleNotify(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String signedData = form.get("signedData");
        String signature = form.get("signature");
        synchronized (this) {
            received.add(signedData);
        }
        byte[] answer = (verify(signedData, signature) ? "success" : "fail").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private boolean verify(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64PublicKey)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
