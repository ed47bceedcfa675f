/*
 * Sends one purchase to the notify URL for server-side checking and reports whether the server
 * accepted it. The purchase's original JSON and signature go out as the form fields signedData and
 * signature in a blocking HTTP POST. The result is true only for HTTP 200 with a non-empty body
 * containing "success". Any exception gives false, so callers treat network errors like a
 * rejection.
 */
package com.obdero.platform.gp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GGPayServerUtil {

    private static final String TAG = "Hero.PayD9ServerHandler";

    public static boolean handleGGPayByServer(Purchase p) {
        Log.d(TAG, "handleGGPayByServer content:" + p.getOriginalJson());
        Log.d(TAG, "handleGGPayByServer signature:" + p.getSignature());
        HttpPost httpRequest = new HttpPost(GGPay.D9_GGPAY_NOTIFY_URL);
        List<NameValuePair> httpparams = new ArrayList<NameValuePair>();
        httpparams.add(new BasicNameValuePair("signedData", p.getOriginalJson()));
        httpparams.add(new BasicNameValuePair("signature", p.getSignature()));

        boolean result = false;
        try {
            // Both values are form-encoded as UTF-8.
            httpRequest.setEntity(new UrlEncodedFormEntity(httpparams, HTTP.UTF_8));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            Log.d(TAG, "HTTP code=" + httpResponse.getStatusLine().getStatusCode());
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                if (strResult != null && strResult.length() > 0) {
                    // This is a substring test, so a body such as "ok:success" counts, while an
                    // empty body or a non-200 status leaves result false.
                    if (strResult.contains("success")) {
                        result = true;
                    }
                }
                Log.d(TAG, "strResult=" + strResult + " result=" + result);
            }
        } catch (Exception e) {
            // Encoding, connection or read failures end up here and return false.
            e.printStackTrace();
        }

        Log.d(TAG, "handleGGPayByServer result:" + result);
        return result;
    }

}
