/*
 * Uploads one file as a multipart POST on a background thread while a progress dialog is shown,
 * then reports the outcome through overridable hooks. onPreExecute shows the dialog;
 * doInBackground runs upload, whose entity reports bytes written, so a percentage reaches
 * onProgressChanged on the worker thread and the dialog through publishProgress. onPostExecute
 * dismisses the dialog and picks a hook from resultCode. Cancelling the dialog cancels the task
 * and aborts the POST held in post.
 */
package com.weldazo.app.net.upload;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.weldazo.image.util.Logger;
import com.weldazo.voice.callback.AppConfig;

import org.apache.http.entity.mime.content.FileBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class PhotoUploadTask extends AsyncTask {

	static final String TAG = PhotoUploadTask.class.getSimpleName();

	/**
	 * Full multipart length, read before execute so each byte count can be turned into a percent.
	 */
	long totalBytes;

	// 返回码：0 用户取消，1 上传失败，2 上传成功
	int resultCode = -1;

	Context context;

	ProgressDialog progressDialog;

	String filePath;

	/**
	 * Kept in a field so the cancel listener and onCancelled, both on the UI thread, can abort the
	 * request running in upload.
	 */
	HttpPost post;

	public PhotoUploadTask(Context ctx, String filePath) {
		this.filePath = filePath;
		this.context = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在上传图片...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel aborts the POST at once; onCancelled aborts it again after the background
				// thread returns.
				PhotoUploadTask.this.cancel(true);
				if (post != null) {
					post.abort();
				}
				PhotoUploadTask.this.onCancelUpload();
			}
		});
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	/**
	 * Returns the URL field of the JSON reply on status 200, otherwise null; the local resultCode
	 * holds the HTTP status, while this.resultCode records the outcome, 2 for success and 1 for
	 * failure.
	 */
	protected String upload(HttpResponse... params) {
		HttpClient client = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		String url = AppConfig.baseUrl;
		String name = null;
		Logger.debug("", "upload=" + url);
		post = new HttpPost(url + "UploadPhoto");
		post.addHeader("UID", String.valueOf(AppConfig.uid));
		post.addHeader("UKEY", AppConfig.ukey);
		BufferedReader reader = null;
		try {
			ProgressRequestEntity multipartContent = new ProgressRequestEntity(
					new ProgressRequestEntity.ProgressListener() {

						@Override
						public void onProgress(long progress) {
							// Example: 512 of 2048 bytes gives 0.25 times 100, so 25; dividing as
							// float keeps the fraction from truncating to 0 before scaling.
							int cur = (int) ((float) progress / totalBytes * 100);
							// onProgressChanged runs on the worker thread; publishProgress hands
							// the same value to onProgressUpdate on the UI thread.
							onProgressChanged(cur);
							publishProgress(new Integer[] { cur });
						}
					});
			multipartContent.addPart("uploaded_file", new FileBody(new File(filePath)));
			totalBytes = multipartContent.getContentLength();
			post.setEntity(multipartContent);
			HttpResponse response = client.execute(post, httpContext);
			HttpEntity result = response.getEntity();
			InputStream in = result.getContent();
			Logger.debug("HttpMultipartPost", "完了1");
			StatusLine status = response.getStatusLine();
			int resultCode = status.getStatusCode();
			Logger.debug(TAG, "===" + resultCode);
			reader = new BufferedReader(new InputStreamReader(in));
			String tempLine = null;
			StringBuffer temp = new StringBuffer();
			// The whole response body is joined into one string before the status is checked.
			while ((tempLine = reader.readLine()) != null) {
				temp = temp.append(tempLine);
			}
			Logger.debug("HttpMultipartPost", "return " + temp);
			reader.close();
			if (resultCode != 200) {
				this.resultCode = 1;
				Logger.debug("HttpMultipartPost", "resp code = " + resultCode);
			} else {
				this.resultCode = 2;
				// A body that is not JSON or lacks URL throws here, so the catch marks failure and
				// name stays null.
				name = new JSONObject(temp.toString()).getString("URL");
			}
		} catch (Exception e) {
			Logger.error(TAG, "" + e.getMessage());
			e.printStackTrace();
			// Any exception, an aborted request included, sets failure unless the code is already
			// 0.
			if (this.resultCode != 0) {
				this.resultCode = 1;
			}
		} finally{
			if(reader !=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Releases the connections of this call's client whether or not the upload worked.
			client.getConnectionManager().shutdown();
		}
		return name;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return upload();
	}

	@Override
	protected void onPostExecute(Object result) {
		// AsyncTask runs onCancelled instead of this after cancel(true), so this only handles
		// uploads that were not cancelled.
		onUploadResult((String) result);
	}

	public void updateProgress(Integer... values) {
		setProgress(values[0]);
	}

	public void setProgress(int progress) {
		progressDialog.setProgress(progress);
	}

	protected void onUploadResult(String name) {
		progressDialog.dismiss();
		if (resultCode == 0) {
			Logger.debug(TAG, "取消上传" + resultCode);
		}
		// Only 1 leads to onUploadFailed; every other value, 0 and the initial -1 included, goes
		// to onUploaded with a possibly null name.
		if (resultCode == 1) {
			Logger.debug(TAG, "上传失败" + resultCode);
			onUploadFailed();
		} else {
			Logger.debug(TAG, "上传成功1" + resultCode);
			onUploaded(name);
		}
	}

	/**
	 * Empty hooks; a subclass overrides them to receive the uploaded name, a failure, each percent
	 * or a cancel.
	 */
	public void onUploaded(String name) {
	}

	public void onUploadFailed() {
	}

	public void onProgressChanged(int progress) {
	}

	public void onCancelUpload() {
	};

	@Override
	public void onProgressUpdate(Object... values) {
		// The cast works because publishProgress was given an Integer array, which arrives here as
		// the varargs array itself.
		updateProgress((Integer[]) values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Logger.debug("", "cancel upload");
		if (post != null) {
			post.abort();
		}
	}
}
