package melviza.core;

/** Small tasks posted to a thread, chosen by kind: 7 drains a core's stderr, 8 reports a core error, 21 sends sing-box events. */
public final class MainThreadTask implements Runnable {
    /**
     * Selects the branch in run; target and arg are cast to the types that branch expects.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    public MainThreadTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7: {
                // Drains a core's stderr into the log until the core closes it.
                java.io.BufferedReader reader = (java.io.BufferedReader) this.target;
                // Runs until end of stream, so it holds its thread for as long as the core keeps
                // stderr open.
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        android.util.Log.w("MelvizaTunnel", ((BackendType) this.arg).name() + " stderr: " + line);
                    }
                } catch (Exception ignored) {
                }
                // A read failure ends the drain silently; the reader is not closed here.
                return;
            }
            case 8: {
                // A failed core ends its tunnel, so its channel hears the stop callback. A report
                // about a backend that is no longer current is dropped.
                cc.melviza.app.tunnel.MelvizaTunnelService service = (cc.melviza.app.tunnel.MelvizaTunnelService) this.target;
                // The check and the teardown happen under one lock, so the backend cannot change
                // between them.
                synchronized (service.stateLock) {
                    // A reference comparison: the report must name the very backend that is
                    // current.
                    if (service.backend != this.arg) {
                        android.util.Log.w("MelvizaTunnel", "error of " + this.arg + " ignored, current=" + service.backend);
                        return;
                    }
                    service.fullTeardown();
                    // Runs after teardown, so the service stops only once the tunnel is gone.
                    service.stopSelf();
                }
                return;
            }
            case 21: {
                SingBoxChannel channel = (SingBoxChannel) this.target;
                // With no sink there is no listener, and the event is dropped.
                if (channel.eventSink != null) channel.eventSink.success(this.arg);
                return;
            }
            default:
                return;
        }
    }
}
