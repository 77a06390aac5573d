/*
 * Writes each reported result code and its data as one debug line under the ProfileInstaller tag.
 */
package melviza.core;

import android.util.Log;

/** Logs diagnostic results. */
public final class LogHolder {
    public static final LogHolder diagnostics = new LogHolder();

    public void report(int code, Object data) {
        Log.d("ProfileInstaller", "result " + code + ": " + data);
    }
}
