package melviza.core;

import android.util.Log;

/** Logs a message made of a fixed prefix and a detail that may be null. */
public final class ChannelLog {

    public static void logError(String prefix, String detail, String tag) {
        // A null detail is printed as "null" by string concatenation.
        Log.e(tag, prefix + detail);
    }

    public static void logWarning(String prefix, String detail, String tag) {
        Log.w(tag, prefix + detail);
    }

    public static void logWithDetail(String prefix, String detail, String tag) {
        // logWithDetail, w and log all log at warning level.
        logWarning(prefix, detail, tag);
    }

    public static void w(String prefix, String detail, String tag) {
        logWarning(prefix, detail, tag);
    }

    public static void log(String prefix, String detail, String tag) {
        logWarning(prefix, detail, tag);
    }
}
