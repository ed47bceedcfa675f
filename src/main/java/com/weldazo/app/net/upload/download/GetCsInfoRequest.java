/*
 * Fetches one customer-service record by id with GetCSInfo and fills a CustomerService from the
 * reply's name, headValue and level. A static set of ids in flight stops the same id from being
 * requested twice at once. execute adds the id or returns null if it is already present, and
 * onSuccess and onError remove it.
 */
package com.weldazo.app.net.upload.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

import com.weldazo.chat.customerservice.CustomerService;
import com.weldazo.app.net.upload.HttpTask;
import com.weldazo.app.net.upload.UploadCallback;
import com.weldazo.image.util.Logger;

public class GetCsInfoRequest extends AuthRequest implements UploadCallback {


	public GetCsInfoRequest (long csID) {
		super("GetCSInfo");
		addParam("CSID", csID);
		// The object already carries its id before any reply arrives, so getCsInfo never returns
		// null.
		csInfo = new CustomerService();
		csInfo.setCsId(csID);
		this.csId= csID;
	}

	private CustomerService csInfo;
	private long csId;

	@Override
	public boolean onEntity(HttpEntity entity) {
		InputStream stream = null;
		try {
			stream = entity.getContent();
			InputStreamReader input = new InputStreamReader(stream, "utf-8");
			BufferedReader reader = new BufferedReader(input);
			char[] buffer = new char[1024];
			StringBuffer buff = new StringBuffer();

			for(int length; (length = reader.read(buffer)) != -1;) {
				buff = buff.append(buffer, 0, length);
			}
			Logger.log("",""+buff.toString());
			JSONObject res = new JSONObject(buff.toString());
			buff.setLength(0);
			csInfo.setName(res.getString("name"));
			csInfo.setHead(res.getString("headValue"));
			csInfo.setLevel(res.getInt ("level"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	@Override
	public void onSuccess(int statusCode) {
		super.onSuccess(statusCode);
		// The id is removed on both success and error, so a later execute for the same id can run
		// again.
		synchronized (activeCsIds) {
			activeCsIds.remove(csId);
		}
	}

	@Override
	public void onError(int statusCode, String errorInfo) {
		super.onError(statusCode, errorInfo);
		synchronized (activeCsIds) {
			activeCsIds.remove(csId);
		}
	}

	public CustomerService getCsInfo () {
		return csInfo;
	}

	/**
	 * The set is shared by every instance. Synchronizing on it makes the contains check and the
	 * add a single step across threads.
	 */
	static Vector<Long> activeCsIds = new Vector<Long>();
	@Override
	public HttpTask execute() {
		synchronized (activeCsIds) {
			if (activeCsIds.contains(csId)) {
				// When the id is already in flight, the caller gets null instead of a task.
				return null;
			} else {
				activeCsIds.add(csId);
			}
		}
		return super.execute();
	}
}
