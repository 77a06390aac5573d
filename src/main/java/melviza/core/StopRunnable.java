package melviza.core;

import android.content.Context;

import cc.melviza.app.wireguard.MelvizaWgKeepAliveService;

/** Delayed stops posted to a handler; kind selects which one. */
public final class StopRunnable implements Runnable {
    public final Context context;
    public final int kind;

    public StopRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kinds other than 1 do nothing.
        switch (kind) {
            case 1:
                // The keep-alive's debounced stop: ends the service.
                MelvizaWgKeepAliveService.Companion.stopService(context);
                break;
        }
    }
}
