/*
 * A Handler subclass whose constructors forward an optional looper and callback to Handler; the
 * no-argument form uses Handler's default constructor, which binds to the calling thread's looper.
 */
package melviza.core;

import android.os.Handler;
import android.os.Looper;

public class SafeHandler extends Handler {
    public SafeHandler() {
        Looper.getMainLooper();
    }
    public SafeHandler(Looper looper) {
        super(looper);
        Looper.getMainLooper();
    }
    public SafeHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }
}
