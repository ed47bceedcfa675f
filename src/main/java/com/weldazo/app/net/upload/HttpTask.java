/*
 * Runs one HTTP call described by a BaseRequest, either on an AsyncTask worker thread or on the
 * caller's thread through executeSync, and reports the outcome to an UploadCallback.
 * performRequest makes up to three attempts, each with a new DefaultHttpClient. An attempt sends a
 * GET to the bare url, or a POST to url plus command whose body is the request's own entity, an
 * encrypted padded byte body, or a UTF-8 form. A callback that rejects the response, a non-200
 * status, or an exception fails the attempt and starts the next one. notifyResult then reports
 * from the fields the last attempt left.
 */
package com.weldazo.app.net.upload;

import android.os.AsyncTask;

import com.weldazo.app.net.PacketDispatcher;
import com.weldazo.app.net.upload.download.BaseRequest;
import com.weldazo.image.util.CipherUtil;
import com.weldazo.image.util.Logger;
import com.weldazo.image.util.StringCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;

public class HttpTask extends AsyncTask<Void,Void,Void> {
	
	public static final String TAG = HttpTask.class.getSimpleName();

	/**
	 * performRequest post-decrements this counter, so the value 3 gives three attempts. The
	 * counter is never restored, so a second run on the same instance makes no attempt.
	 */
	private int retriesLeft = 3;
	// 0 = GET, 1 = POST
	private int method = 1;

	/**
	 * Runs on the worker thread through doInBackground and returns null, because the outcome
	 * travels through the instance fields.
	 */
	protected Void executeRequest(Void... params) {
		performRequest();
		return null;
	}

	/**
	 * Reached from onPostExecute, so the callbacks of an async run arrive on the main thread.
	 */
	protected void onResult(Void result) {
		super.onPostExecute(result);
		notifyResult();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (httpRequest != null) {
			httpRequest.abort();
		}
		// onCancelled is called only when cancelled was set, and nothing shown sets it.
		if (cancelled && processor != null) {
			processor.onCancelled();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return executeRequest (params);
	}

	@Override
	protected void onPostExecute(Void result) {
		onResult(result);
	}

	private String url;

	UploadCallback processor;

	BaseRequest request;
	HttpRequestBase httpRequest;
	int statusCode;

	String errorMessage = "";

	public HttpTask(String url, BaseRequest request,
			UploadCallback processor, int method) {
		this.method = method;
		this.url = url;
		this.request = request;
		this.processor = processor;
	}

	/**
	 * Both the retry loop and the callbacks run on the calling thread, so this blocks for as long
	 * as all attempts take.
	 */
	public void executeSync () {
		performRequest();
		notifyResult();
	}

	boolean failed = false;
	private boolean cancelled = false;

	/**
	 * Depends on failed, statusCode and errorMessage as the last attempt left them, so it must run
	 * after performRequest.
	 */
	private void notifyResult() {
		if (cancelled) {
			if (processor != null) {
				processor.onCancelled();
			}
			return;
		}
		if (failed) {
			if (processor != null) {
				processor.onError(statusCode, errorMessage);
			}
			Logger.log(TAG, "http failed " + request.getCommand() + ":" + errorMessage);
		} else if (statusCode != HttpStatus.SC_UNAUTHORIZED) {
			// a 401 response is not reported to the processor
			if (processor != null) {
				processor.onSuccess(statusCode);
			}
			Logger.log(TAG, "http success " + request.getCommand());
		}
	}

	private void performRequest() {
		while (retriesLeft-- > 0) {
			// State is reset on each attempt so that an earlier failure does not carry into a
			// later success. onStart fires on every attempt, up to three times per task.
			failed = false;
			statusCode = 0;
			errorMessage = null;
			if (processor != null) {
				processor.onStart();
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Only the connect timeout is set, at 30 seconds.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),30 * 1000);

			try {
				BasicHeader header;
				// Only methods 0 and 1 build a request. A GET sends no body and does not append
				// the command.
				switch (method) {
				case 0: // GET
					httpRequest = new HttpGet(url);
					break;
				case 1: // POST
					Logger.log(TAG, "post url " + url + request.getCommand() + "?" + request.toString());
					httpRequest = new HttpPost(url + request.getCommand());
					HttpPost post = ((HttpPost) httpRequest);
					// A prepared entity takes precedence over both the encrypted body and the form
					// body.
					if (request.getEntity() != null) {
						post.setEntity(request.getEntity());
					} else {
						if (request.isEncrypted()) {
							post.addHeader(new BasicHeader("ENCRYPT", "AES"));
							String params = request.toString();
							byte[] plain = StringCodec.stringToBytes(params);

							// pad the body up to a multiple of 8 bytes
							byte[] encoded = new byte[plain.length + (8 - plain.length % 8)];
							System.arraycopy(plain, 0, encoded, 0, plain.length);

							encoded = CipherUtil.encryptData(PacketDispatcher.getSecretKey(), encoded, 0, 8 - plain.length % 8);

							ByteArrayEntity byteArrayEntity = new ByteArrayEntity(encoded);
							post.setEntity(byteArrayEntity);
						} else {
							UrlEncodedFormEntity params = new UrlEncodedFormEntity(request.getParams(), "UTF-8");
							post.setEntity(params);
						}
					}
					break;
				}
				// Headers such as the UID and UKEY pairs that AuthRequest adds go onto the freshly
				// built request on every attempt.
				ArrayList<BasicHeader> headers = request.getHeaders();
				if (headers.size() > 0) {
					for (Iterator<BasicHeader> iterator = headers.iterator(); iterator.hasNext();) {
						header = iterator.next();
						httpRequest.addHeader(header);
					}
				}
				HttpResponse response = httpClient.execute(httpRequest);
				StatusLine respState = response.getStatusLine();
				statusCode = respState.getStatusCode();
				Logger.log(TAG, "state code = " + statusCode);
				if (processor != null) {
					// When the callback rejects the headers, the attempt is marked failed and gets
					// the fixed parse-error message.
					failed = !processor.onHeaders(response.getAllHeaders());
					if (failed)
						errorMessage = "请求解析错误";
				}
				// On a 200 status, the entity handler's answer sets failed. Any other status
				// fails, and the response body, decoded by StringCodec, becomes the error message.
				if (statusCode == HttpStatus.SC_OK) {
					if (processor != null) {
						failed = !processor.onEntity(response.getEntity());
					}
					if (failed)
						errorMessage = "请求解析错误";
				} else {
					failed = true;

					ByteArrayOutputStream outstream = new ByteArrayOutputStream();
					response.getEntity().writeTo(outstream);
					byte[] responseBody = outstream.toByteArray();
					errorMessage = StringCodec.bytesToString(responseBody);
				}
				if (!failed)
					break;
			} catch (Exception e) {
				// Any exception fails the attempt and lets the loop try again, including an abort
				// or a response without an entity.
				e.printStackTrace();
				failed = true;
				if (failed)
					errorMessage = "请求解析错误";
			} finally {
				// Each attempt creates its own client, so its connections are released here
				// whether the attempt returned or threw.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

}
