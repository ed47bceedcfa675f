/*
 * Builds app file paths. The app cache directory is captured by init, and the other paths are
 * subfolders of a fixed root on external storage. Folders are created when a path to them is
 * requested.
 */
package com.weldazo.image.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.UUID;

public final class StoragePaths {

	private static String cacheDir;
	private static boolean initialized = false;

	public static final String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
			+ "QPlus/QPlusCS";

	/**
	 * Only the first call records the cache directory; getCacheDir returns null until then.
	 */
	public static void init(Context context) {
		synchronized (StoragePaths.class) {
			if (initialized)
				return;
			initialized = true;
		}
		cacheDir = context.getCacheDir().getAbsolutePath();
	}

	/**
	 * Creates missing folders with their parents; the File comes back whether or not creation
	 * succeeded.
	 */
	public static File ensureDir(String path) {
		File d = new File(path);
		if (!d.exists())
			d.mkdirs();
		return d;
	}

	
	/**
	 * True only when external storage is mounted and at least 10 MB is free; e.g. 2560 free blocks
	 * of 4096 bytes give exactly 10 MB.
	 */
	public static boolean hasEnoughSpace() {
		String sdcardState = Environment.getExternalStorageState();
		boolean haveEnoughSpace = false;
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			long availableSpare = (availCount * blockSize) / 1024 / 1024;// 剩余空间
			Logger.debug("", "block大小:" + blockSize + ",block数目:" + blockCount);
			Logger.debug("", "可用的block数:" + availCount + ",剩余空间:" + availableSpare
					+ "MB");
			if (availableSpare >= 10) {
				haveEnoughSpace = true;
			}
		}
		return haveEnoughSpace;
	}


	public static File getInfosDir() {
		return ensureDir(sdCardRoot + "/" + "infos");
	}

	/**
	 * Only the infos folder is created; the config file itself is not.
	 */
	public static File getConfigFile() {
		return new File(getInfosDir().getAbsolutePath() + "/" + "cfg.i");
	}
	
	public static File getImageDir() {
		return ensureDir(sdCardRoot + "/" + "image");
	}

	public static File getVoiceDir() {
		return ensureDir(sdCardRoot + "/" + "voice");
	}
	
	/**
	 * Creates the camera directory; camera.jpg itself is left for the camera to write.
	 */
	public static File getCameraFile() {
		return new File(ensureDir(sdCardRoot + "/" + "camera").getAbsolutePath() + "/" + "camera.jpg");
	}
	
	public static String getCacheDir() {
		return cacheDir;
	}

	/**
	 * A null id gets a random UUID name, so each such call gives a new file path.
	 */
	public static File getVoiceFile(String resId) {
		if (resId == null)
			resId = UUID.randomUUID().toString();
		return new File(getVoiceDir().getAbsolutePath() + "/" + resId);
	}
	

}
