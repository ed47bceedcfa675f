/*
 * Holds what one server call needs: a command appended to the base URL, form parameters, headers
 * and an optional prebuilt entity. An HttpTask reads these through the getters on every attempt.
 * Subclasses fill the parameters and headers in their constructors or setters before a task runs.
 * The four execute methods all POST. They differ only in the URL, either one the caller gives or
 * AppConfig.serverUrl, and in whether the task runs async or blocks the caller.
 */
package com.weldazo.app.net.upload.download;

import com.weldazo.app.net.upload.HttpTask;
import com.weldazo.app.net.upload.UploadCallback;
import com.weldazo.image.util.StringCodec;
import com.weldazo.voice.callback.AppConfig;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public abstract class BaseRequest {	
	protected String command;
	/**
	 * Starts true and has no setter here, so a POST without an entity takes HttpTask's encrypted
	 * branch.
	 */
	private boolean encrypted = true;
	private boolean pending = false;
	
	protected ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	protected ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();

	protected HttpEntity entity;
	
	public BaseRequest(String command) {
		this.command = command;
	}
	
	public String getCommand() {
		return command;
	}

	public ArrayList<NameValuePair> getParams() {
		return params;
	}

	protected void addParam(String key, String value) {
		// String.valueOf turns a null value into the text "null".
		NameValuePair pair = new BasicNameValuePair(key, String.valueOf(value));
		params.add(pair);
	}

	protected void addParam(String key, long value) {
		NameValuePair pair = new BasicNameValuePair(key, String.valueOf(value));
		params.add(pair);
	}
	
	protected void addHeader(String key, String value) {
		BasicHeader header = new BasicHeader(StringCodec.nullToEmpty(key), StringCodec.nullToEmpty(value));
		headers.add(header);
	}

	public HttpEntity getEntity() {
		return entity;
	}

	/**
	 * Writes unescaped name=value pairs, each followed by '&'. For example, a=1 and b=2 give
	 * "a=1&b=2&", and no parameters give an empty string.
	 */
	public String encodeParams() {
		StringBuffer url = new StringBuffer();
		for (NameValuePair param : params) {
			url.append(param.getName() + "=" + param.getValue() + "&");
		}
		return url.toString();
	}

	@Override
	public String toString() {
		return encodeParams();
	}

	public ArrayList<BasicHeader> getHeaders() {
		return headers;
	}

	public HttpTask executeAsync(String url, UploadCallback processor) {
		HttpTask http = new HttpTask(url, this, processor, 1);
		http.execute();
		return http;
	}

	public HttpTask executeSync(String url, UploadCallback processor) {
		HttpTask http = new HttpTask(url, this, processor, 1);
		http.executeSync();
		return http;
	}

	public HttpTask executeDefaultAsync(UploadCallback processor) {
		HttpTask http = new HttpTask(AppConfig.serverUrl, this, processor, 1);
		http.execute();
		return http;
	}

	public HttpTask executeDefaultSync (UploadCallback processor) {
		HttpTask http = new HttpTask(AppConfig.serverUrl, this, processor, 1);
		http.executeSync();
		return http;
	}

	public boolean isEncrypted() {
		return encrypted;
	}
	
}
