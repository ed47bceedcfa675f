/*
 * Static bridge through which the game's native code and the Android host reach device details,
 * analytics, local notifications, web pages, a customer-service wrapper and a resource-update
 * file. setActivity stores one Activity in a shared static field, and every method that reads
 * mActivity needs it to have been called first. Native code sends string commands to jniCall,
 * which parses them with getMap into key/value pairs and dispatches on the "Cmd" entry. onEvent
 * keeps a per-event flag in shared preferences, so each event id is reported only once while that
 * flag stays stored.
 */
package com.obdero.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obdero.game.qplus.cs.QCSWrap;
import com.obdero.gameimpl.hero.Hero;
import com.obdero.platform.api.PlatformMgr;
import com.obdero.util.EnvUtil;
import com.obdero.util.schedulednotification.AlarmMgr;
import com.obdero.wiki.PlatformGameGuides;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class PlatformHero {
	private static final String TAG = "PlatformHero";

	/**
	 * Matched exactly with contentEquals against the "Cmd" value in jniCall; any other value is
	 * ignored.
	 */
	private static final String PLATFORM_GAME_CMD_MARKTDPAYINGUSER = "PLATFORM_GAME_CMD_MARKTDPAYINGUSER";
	private static final String PLATFORM_GAME_CMD_QCS_INIT_USER = "PLATFORM_GAME_CMD_QCS_INIT_USER";
	private static final String PLATFORM_GAME_CMD_QCS_OPEN_CS = "PLATFORM_GAME_CMD_QCS_OPEN_CS";
	private static final String PLATFORM_GAME_CMD_EXIT_APP = "PLATFORM_GAME_CMD_EXIT_APP";

	/**
	 * Shared by all static methods and null until setActivity runs, so calls that read it throw
	 * NullPointerException before then.
	 */
	private static Activity mActivity;

	public static void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Goes through the one-shot onEvent, so only the first call that finds a simulator sends
	 * anything.
	 */
	public static void reportSimulator() {
		if (EnvUtil.isSimulator(mActivity)) {
			onEvent("ON_SIMULATOR");
		}
	}

	public static void setSplashGone() {
		// The cast needs the stored activity to be a Hero; any other Activity throws
		// ClassCastException here.
		Hero hero = (Hero) mActivity;
		hero.setSplashGone();
		EnvUtil.exitSimulatorIfNeeded(mActivity);
	}

	public static int getSDKlv() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Falls back in order: telephony device id, then Wi-Fi MAC, then Android ID, then a fixed
	 * text, so the result is never null.
	 */
	public static String getIMEI() throws NoSuchAlgorithmException {
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = tm.getDeviceId(); // 获取IMEI号
														// IMEI需要“READ_PHONE_STATE”权限
		if (IMEI == null) { // 如果获取不到IMEI则尝试通过无线网卡的MAC地址作为唯一标示
			IMEI = getLocalMacAddress();
			// getLocalMacAddress returns an empty string rather than null, so the length check is
			// what moves on to the Android ID.
			if (IMEI == null || IMEI.length() == 0) {
				IMEI = getAndroidId(); // 如果还不行则获取Android ID作为唯一标示
			}
		}
		// Reached only when the Android ID lookup also gave null.
		if (IMEI == null) { // 如果获取不到IMEI则提供一个固定值
			IMEI = "Android UNKonw IMEI";
		}
		return IMEI;
	}

	// 获取本地android ID
	public static String getAndroidId() {
		String androidId = Settings.System.getString(mActivity
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId;
	}

	// 获取无线网卡MAC地址*
	public static String getLocalMacAddress() {
		// Never returns null: a missing Wi-Fi service, missing connection info or missing MAC all
		// yield "".
		String macAddress = null;
		WifiManager wifiMgr = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = null;
		if (wifiMgr == null) {
			info = null;
		} else {
			info = wifiMgr.getConnectionInfo();
		}
		if (info != null) {
			macAddress = info.getMacAddress();
		}
		if (macAddress == null) {
			macAddress = "";
		}
		return macAddress;
	}

	public static String getLocalInfo() {
		String info = android.os.Build.MODEL + ","
				+ android.os.Build.VERSION.RELEASE;
		Log.d(TAG, "getLocalInfo:" + info);
		return info;
	}

	/**
	 * 获得当前手机的可用内存
	 * 
	 * @return 系统可用内存 (bytes)
	 */
	public static long getSystemAvaialbeMemorySize() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) mActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		long memSize = memoryInfo.availMem; // bytes
		return memSize;
	}

	public static String appVersion() throws PackageManager.NameNotFoundException {
		PackageManager packageManager = mActivity.getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(mActivity
				.getPackageName(), 0);
		String version = packInfo.versionName;
		return version;
	}

	/**
	 * Reads the integer meta-data entry CLIENT_CHANNEL from the manifest; it stays 0 when the
	 * package lookup fails, and Bundle.getInt also gives 0 when the key is absent.
	 */
	public static int GetAccountChannel() {
		int clientChannel = 0;
		try {
			ApplicationInfo appInfo = mActivity.getPackageManager()
					.getApplicationInfo(mActivity.getPackageName(),
							PackageManager.GET_META_DATA);
			clientChannel = appInfo.metaData.getInt("CLIENT_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return clientChannel;
	}

	/**
	 * Each event id is a boolean key of its own in the "UserDefault" preferences; once it is true,
	 * later calls with that id skip both reports. The Umeng module receives "Id=" plus the id as
	 * its request text.
	 */
	public static void onEvent(String event_id) {
		SharedPreferences pref = mActivity.getSharedPreferences("UserDefault",
				0);

		if (!pref.getBoolean(event_id, false)) {
			PlatformMgr.getInstance().call("Umeng", "Event", "Id=" + event_id);
			TalkingDataGA.onEvent(mActivity, event_id, null);
			SharedPreferences.Editor user = pref.edit();
			// The flag is written only after both reports have been sent, and commit writes it
			// synchronously.
			user.putBoolean(event_id, true);
			user.commit();
		}
	}

	public static void ClearLocalNotification() {
		AlarmMgr.delNotification(mActivity);
	}

	public static void AddLocalNotification(int _s_from_now, String msg) {
		Log.d("Hero", "AddLocalNotification _s_from_now = " + _s_from_now);
		AlarmMgr.addNotification(_s_from_now, msg, mActivity);
	}

	/**
	 * The numeric id is sent as its decimal string, and the account is marked REGISTERED.
	 */
	public static void SetTalkingDataAccount(int _account_id) {
		Log.d("Hero", "SetTalkingDataAccount _account_id = " + _account_id);
		TDGAAccount account = TDGAAccount.setAccount(String
				.valueOf(_account_id));
		account.setAccountType(TDGAAccount.AccountType.REGISTERED);
	}

	/**
	 * Only logs; the MARKTDPAYINGUSER command from jniCall ends here.
	 */
	public static void TDMarkPayingUser() {
		Log.d("Hero", "TDMarkPayingUser");
	}

	public static void openWiki(final String url) {
		Log.d("Hero", "openUrl:" + url);
		// Null or one-character input is ignored; the rest runs through runOnUiThread, so any
		// thread may call this.
		if (url == null || url.length() < 2) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String actualUrl = url;
				if (!actualUrl.startsWith("http://") && !actualUrl.startsWith("https://")) {
					actualUrl = "http://" + actualUrl;
				}
				Log.d("Hero", "openUrl: actualUrl=" + actualUrl);
				Intent intent = new Intent(mActivity, PlatformGameGuides.class);
				intent.putExtra("URL", actualUrl);
				mActivity.startActivity(intent);
			}
		});
	}

	/**
	 * Any failure is swallowed silently, such as a null url or no app able to handle the view
	 * intent.
	 */
	public static void openUrl(String url) {
		Log.d("Hero", "openUrl:" + url);
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			mActivity.startActivity(intent);
		} catch (Exception e) {

		}
	}

	/**
	 * Checks a fixed list of storage paths for hero_res_update.zip, in list order. The first
	 * existing, readable, non-empty regular file is copied to update.zip in the app data
	 * directory, and the loop stops there whether or not the copy worked, so at most one file is
	 * tried.
	 */
	public static void jniCopyResUpdateZip() {
		Log.d(TAG, "jniCopyResUpdateZip start");
		Context context = mActivity;
		final String FILE_NAME = "/hero_res_update.zip";
		final String[] fileNames = { Environment.getExternalStorageDirectory()
				+ FILE_NAME, "/mnt/sdcard" + FILE_NAME,
				"/mnt/sdcard1" + FILE_NAME, "/mnt/sdcard2" + FILE_NAME,
				"/mnt/sdCard" + FILE_NAME, "/mnt/sdCard1" + FILE_NAME,
				"/mnt/extSdCard" + FILE_NAME,
				"/mnt/externalSdCard" + FILE_NAME,
				"/storage/sdcard0" + FILE_NAME,
				"/storage/sdcard1" + FILE_NAME,
				"/storage/extSdCard" + FILE_NAME };

		for (String filename : fileNames) {
			File file = new File(filename);
			if (!file.exists() || !file.canRead() || !file.isFile()
					|| file.length() <= 0) {
				Log.d(TAG, "getUpdateResFile not found:" + filename);
				continue;
			}

			String destFileName = context.getApplicationInfo().dataDir
					+ "/update.zip";
			File destFile = new File(destFileName);
			Log.d(TAG, "getUpdateResFile HIT:" + filename + " => "
					+ destFileName);

			// The source is deleted only after a successful copy, so a failed copy leaves it in
			// place for a later run.
			if (copyFile(file, destFile)) {
				file.delete();
			}

			break;
		}
	}

	/**
	 * Returns false if either file cannot be opened or if any read, write or close fails;
	 * otherwise it copies in 1 KB chunks until read reports end of stream.
	 */
	private static boolean copyFile(File source, File dest) {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(dest);
		} catch (Exception e) {
			return false;
		}

		byte[] buf = new byte[1024];
		int bytesRead;
		try {
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}
			
			input.close();
			output.close();				
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * A missing or unknown Cmd does nothing; for QCS_INIT_USER a missing UserId passes null to
	 * initWithName.
	 */
	public static void jniCall(String cmdStr) {
		Map<String, String> map = getMap(cmdStr);
		String cmd = map.get("Cmd");
		if (cmd != null) {
			if (cmd.contentEquals(PLATFORM_GAME_CMD_MARKTDPAYINGUSER)) {
				TDMarkPayingUser();
			} else if (cmd.contentEquals(PLATFORM_GAME_CMD_QCS_INIT_USER)) {
				String uid = map.get("UserId");
				QCSWrap.getInstance().initWithName(mActivity, uid);
			} else if (cmd.contentEquals(PLATFORM_GAME_CMD_QCS_OPEN_CS)) {
				QCSWrap.getInstance().openCS(mActivity);
			} else if (cmd.contentEquals(PLATFORM_GAME_CMD_EXIT_APP)) {
				QCSWrap.getInstance().destroy(mActivity);
			}
		}
	}

	/**
	 * Items are separated by '|' and written as key=value, e.g.
	 * "Cmd=PLATFORM_GAME_CMD_QCS_INIT_USER|UserId=42" gives two entries, Cmd and UserId.
	 */
	private static Map<String, String> getMap(String infoNative) {
		Log.d(TAG, "infoNative=" + infoNative);

		Map<String, String> infoMap = new HashMap<String, String>();
		String[] items = infoNative.split("\\|");
		for (int i = 0; i < items.length; i++) {
			int pos = items[i].indexOf("=");
			// Skips items that have no '=' or that start with '=' (empty key).
			if (pos <= 0) {
				continue;
			}

			// Only the text between the first and second '=' is kept, so "A=b=c" stores b; "k="
			// splits into one part and is skipped; a repeated key keeps its last value.
			String[] itemInfo = items[i].split("=");
			if (itemInfo.length >= 2) {
				infoMap.put(itemInfo[0], itemInfo[1]);
				Log.d(TAG, "[" + itemInfo[0] + "] " + itemInfo[1]);
			}
		}

		return infoMap;
	}

	/**
	 * Returns 1 only when total RAM is known and below 378 MB; it returns 0 otherwise, including
	 * when reading fails. Example: MemTotal 361472 kB gives 370147328 bytes, which is 353 MB, so
	 * the result is 1.
	 */
	public static int jniGetIsLowDevice() {
		try {
			int availMB = (int) (getAvailMemoryBytes(mActivity) / 1024 / 1024);
			int totalMB = (int) (getTotalMemoryBytes() / 1024 / 1024);
			if (totalMB > 0 && totalMB < 378)
				return 1;
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Integer-divides both values down to whole megabytes, as "availMB/totalMB". Unlike
	 * jniGetIsLowDevice it catches nothing, and the total shows as 0MB when /proc/meminfo cannot
	 * be read.
	 */
	public static String getDeviceTotalMemoryStr(Context context) {
		String value = getAvailMemoryBytes(context) / 1024 / 1024 + "MB/"
				+ getTotalMemoryBytes() / 1024 / 1024 + "MB";

		Log.d(TAG, "getDeviceTotalMemory:" + value);

		return value;
	}

	private static long getAvailMemoryBytes(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	/**
	 * Reads only the first line of /proc/meminfo, expected as "MemTotal: <n> kB", and converts its
	 * second whitespace-separated field from kB to bytes. It returns 0 on IOException, while a
	 * non-numeric field throws NumberFormatException to the caller.
	 */
	private static long getTotalMemoryBytes() {
		String path = "/proc/meminfo";
		String firstLine = null;
		long initial_memory = 0;

		try {
			FileReader reader = new FileReader(path);
			BufferedReader bufferedReader = new BufferedReader(reader, 8192);
			firstLine = bufferedReader.readLine();
			String[] parts = firstLine.split("\\s+");
			for (String num : parts) {
				// Uses the whole first line as the log tag for each field.
				Log.i(firstLine, num + "\t");
			}
			// The 1024L factor makes the product a long, so large kB counts do not overflow int.
			initial_memory = Integer.valueOf(parts[1]).intValue() * 1024L;
			bufferedReader.close();
		} catch (IOException e) {
		}

		return initial_memory;
	}
}
