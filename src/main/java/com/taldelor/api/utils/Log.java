/*
 * Thin wrapper over Android's log that puts a default tag in place of a null or empty one; f is
 * written at info level.
 */
package com.taldelor.api.utils;

/**
 * The library's log. f() is the message log and is always written.
 */
public final class Log {

    private static final String TAG = "Taldelor";

    private Log() {
    }

    private static String tag(String tag) {
        // A null or empty tag falls back to the fixed TAG, so callers may pass null.
        return StringUtil.isEmpty(tag) ? TAG : tag;
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag(tag), msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag(tag), msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag(tag), msg);
    }

    public static void f(String tag, String msg) {
        android.util.Log.i(tag(tag), msg);
    }

    /**
     * Names a result code for the message log.
     */
    public static String codeToString(int code) {
        // Six codes map to fixed labels; any other code, such as 42, gives the label prefix
        // followed by the number.
        switch (code) {
            case 0:
                return "成功";
            case 304:
                return "网络错误";
            case 9999:
                return "内容错误";
            case 504:
                return "已取消";
            case 505:
                return "时间太短";
            case 600:
                return "录音错误";
            default:
                return "错误码 " + code;
        }
    }
}
