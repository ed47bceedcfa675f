/*
 * Uploads voice message files in the background: enqueue() starts one worker thread if needed and
 * adds a task to this unbounded blocking queue, and run() takes tasks one by one. Each existing
 * file is sent in chunks as multipart POSTs to the configured server's UploadFile, with
 * GetFileInfo giving the server's stored length as the next offset. On completion the server's
 * file id becomes the message's resId and the callback reports success or failure. Tasks whose
 * file is null or missing are dropped without a callback.
 */
package com.weldazo.audio.player;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.entity.mime.MultipartEntity;
import net.jalvovia.body.StreamBody;
import org.apache.http.entity.mime.content.StringBody;

import com.amr.codec.AmrFrameReader;
import com.weldazo.image.util.Logger;
import com.weldazo.voice.callback.AppConfig;
import com.weldazo.message.model.VoiceMessage;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadQueue extends LinkedBlockingQueue<UploadQueue.UploadTask> implements Runnable {

    /**
     * Pairs a message with its callback, which may be null.
     */
    class UploadTask {
        private VoiceMessage mesg;
        private UploadCallback callback;

        public UploadTask(VoiceMessage mesg, UploadCallback listener) {
            this.mesg = mesg;
            this.callback = listener;
        }
    }

    public interface UploadCallback {
        void onResult(boolean success, VoiceMessage mesg);
    }

    private Thread worker;
    /**
     * Set inside start() under this queue's monitor; run() loops while it is true.
     */
    private boolean running = false;
    private static UploadQueue instance;

    private UploadQueue() {

    }
    /**
     * Created lazily under the class lock, so concurrent callers get the same queue.
     */
    public static synchronized UploadQueue getInstance() {
        if (instance == null) {
            instance = new UploadQueue();
        }
        return instance;
    }

    /**
     * Calls start() every time, which only logs once the worker runs; a null message is ignored,
     * and put() on this unbounded queue does not wait for space.
     */
    public void enqueue(VoiceMessage mesg, UploadCallback listener) {
        start();
        if (mesg != null) {
            try {
                this.put(new UploadTask(mesg, listener));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            UploadTask task;
            try {
                // Blocks until a task arrives; an interrupt just restarts the loop.
                task = take();
            } catch (InterruptedException e) {
                continue;
            }
            File uploadFile = task.mesg.getFile();
            if (uploadFile != null && uploadFile.exists()) {
                // retry counts failed attempts only; a chunk the server accepts as not final adds
                // its try back.
                int retry = 5;
                String fileId = null;
                String[] retValue = new String[2];
                while ((retry--) > 0) {
                    try {
                        // First pass has no fileId and gets offset 0; afterwards the server's
                        // stored length sets where the next chunk starts. Offset -1 means a
                        // non-200 status, and that try is spent; the partial result no longer counts.
                        long offset = fetchFileLength(fileId);
                        if (offset == -1) {
                            retValue = null;
                            continue;
                        }
                        // The first request, with no fileId, sends 4096 bytes from offset 0; later
                        // requests pass -1 as the length with the server-reported offset.
                        long length = fileId == null ? 4096 : -1;
                        retValue = upload(task.mesg, uploadFile, offset, length, fileId);
                        if (retValue == null) {
                            continue;
                        }
                        // -1 in retValue[1] marks the last chunk; any other value means more
                        // remains to send.
                        int state = Integer.parseInt(retValue[1]);
                        if (state != -1) {
                            // more data to send: continue without spending a retry
                            fileId = retValue[0];
                            retry++;

                        } else {
                            fileId = retValue[0];
                            // Only a finished upload stores the server's id on the message.
                            task.mesg.setResId(fileId);
                            break;
                        }
                    } catch (Exception e) {
                        // Any exception, including a JSON error rethrown from upload(), spends the
                        // try and clears retValue.
                        e.printStackTrace();
                        retValue = null;
                    }
                }

                // Success is judged only by retValue; a non-200 response or an exception on the
                // last try leaves it null, so an incomplete upload is a failure.
                if (retValue == null) {
                    if (task.callback != null) {
                        task.callback.onResult(false, task.mesg);
                    }
                } else {
                    if (task.callback != null) {
                        task.callback.onResult(true, task.mesg);
                    }
                }


            }
        }
        // Reached only once running is false; queued tasks are discarded and worker is cleared
        // under the lock start() takes.
        clear();
        synchronized (this) {
            worker = null;
        }
    }

    /**
     * Returns false if already running; otherwise sets running and starts the worker inside the
     * lock, so two callers cannot both start threads.
     */
    public boolean start() {
        boolean success = true;
        synchronized (this) {
            if (running) {
                Logger.debug("voiceUpload", "aready start");
                success = false;
            } else {
                running = true;
                worker = new Thread(this);
                worker.start();
            }
        }
        return success;
    }


    private String[] upload(VoiceMessage message, File amrFile, final long position, final long chunkSize, String existingFileId) throws Exception {
        // A new DefaultHttpClient per request; UID is URL-encoded and UKEY is sent as is.
        HttpClient httpclient = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        String upUrl = AppConfig.serverUrl;
        Logger.debug("", "upload=" + upUrl);
        HttpPost httpPost = new HttpPost(upUrl + "UploadFile");
        // add header
        httpPost.addHeader("UID", URLEncoder.encode(AppConfig.uid + ""));
        httpPost.addHeader("UKEY", AppConfig.ukey);

        FrameFile voice;
        try {
            // A new frame reader over the file backs this request's StreamBody.
            voice = new AmrFrameReader(amrFile, "r", true);
        } catch (FileNotFoundException e) {
            throw e;
        }


        MultipartEntity entity = new MultipartEntity();
        entity.addPart("Ext", new StringBody("amr", Charset.forName("utf-8")));
        entity.addPart("Pos", new StringBody(String.valueOf(position), Charset.forName("utf-8")));
        // FileID goes only into requests after the first.
        if (existingFileId != null)
            entity.addPart("FileID", new StringBody(existingFileId, Charset.forName("utf-8")));
        // Sends chunkSize bytes of the AMR stream starting at position.
        StreamBody streamBody = new StreamBody(voice, amrFile.getName(), position, chunkSize);
        entity.addPart("uploaded_file", streamBody);

        httpPost.setEntity(entity);

        HttpResponse execute = httpclient.execute(httpPost, httpContext);
        // The body is read in full and logged before the status is checked.
        InputStream content = execute.getEntity().getContent();
        StatusLine respState = execute.getStatusLine();
        int code = respState.getStatusCode();
        BufferedReader buffer = new BufferedReader(new InputStreamReader(content));

        StringBuffer json = new StringBuffer();
        String s = "";
        while ((s = buffer.readLine()) != null) {
            json.append(s);
        }

        Logger.debug("voiceUpload", "return " + json);

        buffer.close();

        String fileId = null;
        Logger.debug("voiceUpload", "resp code = " + code);
        String[] ret = null;
        // Only 200 yields a result, the server's FileID plus StreamBody's last read value as text;
        // any other status returns null, and malformed JSON throws.
        switch (code) {
            case HttpURLConnection.HTTP_OK:

                JSONObject jo;
                try {
                    jo = new JSONObject(json.toString());
                    fileId = jo.getString("FileID");
                    Logger.debug("voiceUpload", "up count : " + streamBody.getBytesSent());
                    ret = new String[]{fileId, "" + streamBody.getLastRead()};
                } catch (JSONException e) {
                    throw e;
                }
        }

        return ret;
    }

    private long fetchFileLength(String fileId) throws Exception {
        // Without a fileId the offset is 0 and no request is made.
        long len = 0;
        if (fileId != null) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpContext httpContext = new BasicHttpContext();
            String upUrl = AppConfig.serverUrl;
            Logger.debug("", "GetFileInfo=" + upUrl);
            HttpPost httpPost = new HttpPost(upUrl + "GetFileInfo");
            // add header
            httpPost.addHeader("UID", URLEncoder.encode(AppConfig.uid + ""));
            httpPost.addHeader("UKEY", AppConfig.ukey);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The id is sent as a UTF-8 form field to GetFileInfo.
            BasicNameValuePair idPair = new BasicNameValuePair("FileID", fileId + "");
            params.add(idPair);

            UrlEncodedFormEntity assids = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            httpPost.setEntity(assids);


            HttpResponse execute = httpclient.execute(httpPost, httpContext);
            InputStream content = execute.getEntity().getContent();
            StatusLine respState = execute.getStatusLine();
            int code = respState.getStatusCode();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));

            StringBuffer json = new StringBuffer();
            String s = "";
            while ((s = buffer.readLine()) != null) {
                json.append(s);
            }

            Logger.debug("voiceUpload", "return " + json);

            buffer.close();


            Logger.debug("voiceUpload", "resp code = " + code);
            // 200 gives the server's stored "Length" as the next offset; any other status returns
            // -1, which the caller treats as a failed try.
            if (code == HttpURLConnection.HTTP_OK) {

                JSONObject jo;
                try {
                    jo = new JSONObject(json.toString());
                    len = jo.getLong("Length");

                } catch (JSONException e) {
                    throw e;
                }
            } else {
                len = -1;
            }

        }

        return len;
    }


}
