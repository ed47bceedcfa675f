/*
 * Turns each HTTP command into one request and hands the outcome to the command's own callback.
 * The URL comes from the command's name, and its parameters become a form-encoded body that may be
 * encrypted. Both executors use daemon threads, so queued work does not keep the process alive.
 */
package com.taldelor.api.absl;

import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.net.command.HttpCallback;
import com.taldelor.api.net.command.HttpCommand;
import com.taldelor.api.utils.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs HTTP commands off the caller's thread against the base URL of the "taldelor.http.url"
 * setting. post() runs commands side by side, postInqueue() one after another in order. The
 * returned future completes when the command is done; the command sets its code on it.
 */
public class AbsHttpQueue {

    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "taldelor-http");
            t.setDaemon(true);
            return t;
        }
    };

    private final String baseUrl;

    /**
     * A cached pool starts a new thread whenever none is idle, so the number of commands that
     * post() runs at once is not bounded.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(DAEMON);

    /**
     * One thread runs postInqueue() commands in the order they were submitted, so a slow command
     * delays every command after it.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(DAEMON);

    public AbsHttpQueue(AbsBundle config) {
        this.baseUrl = config.getString("taldelor.http.url");
    }

    public TaldelorRequestFuture post(HttpCommand cmd) {
        TaldelorRequestFuture future = new TaldelorRequestFuture(job(cmd));
        pool.execute(future);
        return future;
    }

    public TaldelorRequestFuture postInqueue(HttpCommand cmd) {
        TaldelorRequestFuture future = new TaldelorRequestFuture(job(cmd));
        queue.execute(future);
        return future;
    }

    private Runnable job(final HttpCommand cmd) {
        return new Runnable() {
            @Override
            public void run() {
                execute(cmd);
            }
        };
    }

    private void execute(HttpCommand cmd) {
        // Every command must also implement HttpCallback; the cast fails before onStart if it does
        // not.
        HttpCallback cb = (HttpCallback) cmd;
        // A command that is not ready is skipped without onStart, onFinish or any error call.
        if (!cmd.isReady()) {
            return;
        }
        cb.onStart();
        HttpURLConnection conn = null;
        try {
            String name = cmd.getName();
            // A name starting with "http" is used as the whole URL. Any other name is appended to
            // the base as it stands, with no separator added.
            String url = name.startsWith("http") ? name : baseUrl + name;
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, Object> e : cmd.getParams().entrySet()) {
                if (params.length() > 0) {
                    params.append('&');
                }
                // Keys and values are URL-encoded as UTF-8. For example, {a=1, b="x y"} gives
                // a=1&b=x+y, in the map's iteration order.
                params.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // With parameters the request is a POST whose body has its exact length declared; with
            // none it is a plain GET.
            if (params.length() > 0) {
                byte[] body = params.toString().getBytes("UTF-8");
                if (cmd.isEncrypted()) {
                    // Encryption applies to the already encoded body bytes, and the encrypted
                    // length is the one declared.
                    body = SecurityUtil.crypt(cmd.getSecretKey(), body);
                }
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            else {
                conn.setRequestMethod("GET");
            }
            int status = conn.getResponseCode();
            // Only status 200 counts as success; any other status, including the other 2xx codes,
            // is passed to onError as it is.
            if (status == 200) {
                InputStream in = conn.getInputStream();
                cb.handleStream(in, conn.getContentLength());
            }
            else {
                cb.onError(status);
            }
        }
        catch (IOException e) {
            // Network failures and any other exception are both reported as code 304 rather than
            // as an HTTP status.
            cb.onError(304);
        }
        catch (Exception e) {
            e.printStackTrace();
            cb.onError(304);
        }
        finally {
            // Once onStart has run, onFinish always follows the success or error call.
            cb.onFinish();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
