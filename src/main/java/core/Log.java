/*
 * Gates all framework logging on one static flag, which is false until setEnabled(true) is called.
 * print uses the BundleManager tag and info uses the caller's tag.
 */
package core;

/**
 * 框架日志，打开后才写入Android日志，默认关闭
 */
public final class Log {
    private static final String TAG = "BundleManager";
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Log.enabled = enabled;
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void print(String msg) {
        info(TAG, msg);
    }
}
