/*
 * Runs a pick on the plugin while holding the plugin-wide lock, then reports success with a null
 * value to the Flutter method result.
 */
package melviza.core;

import io.flutter.plugin.common.MethodChannel;

public final class ResultRunnable implements Runnable {
    public final MediaPickerPlugin plugin;
    public final PickRequest request;
    public final MethodChannel.Result result;

    public ResultRunnable(MediaPickerPlugin mediaPickerPlugin, PickRequest pickRequest, MethodChannel.Result result) {
        this.plugin = mediaPickerPlugin;
        this.request = pickRequest;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MediaPickerPlugin mediaPickerPlugin = this.plugin;
        PickRequest pickRequest = this.request;
        MethodChannel.Result result = this.result;
        // The shared lock keeps pick calls from different runnables from running at once; success
        // is sent after the lock is released, and is not sent if pick throws.
        synchronized (MediaPickerPlugin.Lock) {
            MediaPickerPlugin.pick(mediaPickerPlugin, pickRequest);
        }
        result.success(null);
    }
}
