/*
 * Loads small bitmaps for relative paths under the app cache directory. It tries the memory cache
 * first, then a downsampled decode of the file on disk, and otherwise downloads the file on a
 * background pool. A shared list of in-progress paths limits each path to one load at a time. A
 * per-path failure record stops further tries after repeated download errors. When a download
 * finishes, a handler message prompts the caller to ask again, and that call then finds the file
 * on disk.
 */
package com.weldazo.image.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.weldazo.app.net.upload.download.FileDownloadHandler;
import com.weldazo.cssdk.ui.cache.MemoryImageCache;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {
	private static BitmapLoader instance = new BitmapLoader();
	/**
	 * Holds the relative paths that are loading or downloading; the guard block in loadBitmap and
	 * the download callbacks lock on this list.
	 */
	private Vector<String> loadingPaths = new Vector<String>();
	private MemoryImageCache memoryCache = new MemoryImageCache();
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Download failures per relative path; nothing here removes an entry, so a path that keeps
	 * failing stays blocked for the life of the instance.
	 */
	private Hashtable<String, FailureRecord> failureRecords = new Hashtable<String, BitmapLoader.FailureRecord>();

	public static BitmapLoader getInstance() {
		return instance;
	}

	private BitmapLoader() {
	}
	
	
	/**
	 * Returns the bitmap at once when it is cached or decodable. It returns null when the path is
	 * rejected, blocked, already loading or handed to a download. With round set it returns a 150
	 * by 150 rounded copy, cached under its own key.
	 */
	public Bitmap loadBitmap(final String path, boolean round ,final Handler handler) {
		synchronized (loadingPaths) {
			if (TextUtils.isEmpty(path))
				return null;
			if("0".equals(path))
				return null;
			// A record starts at 3 on the first download error and drops by one at each later
			// error, so after five errors it reads -1 and the path is refused.
			FailureRecord record = failureRecords.get(path);
			if (record != null && record.retries < 0)
				return null;
			if (loadingPaths.contains(path))
				return null;
			loadingPaths.add(path);
		}
		
		final String cacheDir = StoragePaths.getCacheDir();
		final String newPath = cacheDir + "/" + path;
		// Rejects paths that resolve outside the cache directory, such as ones with ../ segments;
		// the path must be released from loadingPaths here or it would stay blocked.
		if (!isWithin(new File(String.valueOf(cacheDir)), new File(newPath))) {
			loadingPaths.remove(path);
			return null;
		}
		Bitmap bitmap;
		if(round){
			// Rounded bitmaps use the key with -true appended, so the plain and rounded versions
			// of one file are cached apart.
			bitmap = getMemoryBitmap(newPath+"-"+round);  //从缓存队列中取出的
		}else{
			bitmap = getMemoryBitmap(newPath);
		}
		
		if (bitmap != null) {
			loadingPaths.remove(path); 
		} else {
			bitmap = decodeSampled(newPath);   //从本地获取的
			if (bitmap != null) {
				if(round){
					Bitmap tmp = bitmap;
					// The rounded copy replaces the decoded bitmap, which is recycled only after
					// the copy is cached.
					bitmap = ImageUtils.roundBitmap(bitmap, 10);
					memoryCache.put(newPath+"-"+round, bitmap);
					tmp.recycle();
					System.gc();
				}else{
					memoryCache.put(newPath, bitmap);
				}
				loadingPaths.remove(path);
			} else {
				// The file is missing or can't be decoded, so it is downloaded on the three-thread
				// pool. The path stays in loadingPaths until a download callback or exception
				// removes it.
				executor.execute(new Runnable() {
					public void run() {
						downloadBitmap(path, newPath, handler);
					}
				});
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Decodes the file at a sample size chosen from its bounds; an empty path, a missing file or
	 * undecodable data gives null.
	 */
	private Bitmap decodeSampled(String path) {
		if(TextUtils.isEmpty(path)){
			Logger.debug("", "路径不存在");
			return null;
		}
		Bitmap bitmap = null;
		File file = new File(path);
		if(!file.exists()){
			Logger.debug("", "文件不存在");
			return null;
		}
		//第一次解析将inJustDecodeBounds设置为true，来获取图片大小  
		final BitmapFactory.Options options = new BitmapFactory.Options();    
		options.inJustDecodeBounds = true;    
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);    
		float mWidth = options.outWidth;
		float mHeight = options.outHeight;
		float sWidth = 200f;
		float sHeight = 200f;
		int sampleSize = 1;
		// Doubles the sample size while both sides stay above 200 px; a 1600x900 image gets
		// sampleSize=4, which decodes to 400x225.
		while((mWidth / sampleSize > sWidth) && (mHeight / sampleSize > sHeight)){
			sampleSize *= 2;
			Logger.debug("", "调整大小4");
		}
		//调整之后再次解析  
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;  
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);  
		return bitmap;
	}

	/**
	 * Compares canonical paths with a trailing separator so a sibling such as cache2 doesn't pass
	 * as inside cache; an I/O error counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private Bitmap getMemoryBitmap(String path) {
		return memoryCache.get(path);
	}

	/**
	 * Runs on a pool thread and always returns null; the outcome reaches callers only through the
	 * callbacks.
	 */
	private Bitmap downloadBitmap(final String path, final String filePath, final Handler handler) {
		FileDownloadHandler command = new FileDownloadHandler(filePath) {
			public void onSuccess(int code) {
				super.onSuccess(code);
				synchronized (loadingPaths) {
					loadingPaths.remove(path);
					// Message 5566 is sent only when none is pending, so downloads finishing
					// within the 1.5-second delay share one notification.
					if (handler != null && !handler.hasMessages(5566)) {
						handler.sendEmptyMessageDelayed(5566, 1500);
					}
				}
				Logger.debug("", "开始成功"+filePath);
			}

			public void onError(int code, String errorInfo) {
				super.onError(code, errorInfo);
				synchronized (loadingPaths) {
					FailureRecord record = failureRecords.get(path);
					if (record != null) {
						record.retries--;
					} else {
						failureRecords.put(path, new FailureRecord());
					}
					loadingPaths.remove(path);
				}
				// Deletes whatever file the failed download left, so the next loadBitmap call
				// downloads again rather than decoding it.
				File file = new File(filePath);
				if(file.exists()){
					file.delete();
				}
			}

			public void onStart() {
				super.onStart();
			}

		};
		try {
			// The id sent with the request is the last path segment, e.g. b.jpg for
			// /data/cache/a/b.jpg.
			String[] segments = filePath.split("/");
			String resId = segments[segments.length - 1];
			command.setResId(resId);
			command.executeDefaultSync(command);
		}catch (Exception e) {
			// If the request throws, the path is released without a failure record, so a later
			// call tries again.
			loadingPaths.remove(path);
		}
		return null;
	}

	private class FailureRecord {
		int retries;
		public FailureRecord() {

			this.retries = 3;
		}
	}

}
