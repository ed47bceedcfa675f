package com.weldazo.voice.callback;

/**
 * SDK settings: the app key and server addresses are read from the manifest's meta-data by
 * ConfigManager.init; uid and ukey are set at login.
 */
public class AppConfig {
	/**
	 * Unlike the other strings it has no default, so it is null until ConfigManager.init runs.
	 */
	public static String appKey;

	public static final String DATABASE_NAME = "cssdk";

	/** API base (GetCSInfo, GetWelcomeMsg, ...), ends with "/" */
	public static String serverUrl = "";

	/** file base (UploadPhoto, GetFile), ends with "/" */
	public static String baseUrl = "";

	/** prefix of uploaded photo URLs */
	public static String IMG_HOST = "";

	public static String loginHost = "";

	public static int loginPort;

	public static String uid = "";

	public static String ukey = "";
}
