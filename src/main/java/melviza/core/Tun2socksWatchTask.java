package melviza.core;

import android.util.Log;

import cc.melviza.app.tunnel.MelvizaTunnelService;

/**
 * Waits for tun2socks to exit. An exit that no stop asked for respawns tun2socks on the same
 * SOCKS port up to 3 times (retryCount is reset when the tunnel is set up), then reports the error.
 */
public final class Tun2socksWatchTask implements Runnable {
    public final Process process;
    public final MelvizaTunnelService service;
    public final BackendType backend;
    public final int port;

    public Tun2socksWatchTask(Process process, MelvizaTunnelService service, BackendType backend, int port) {
        this.process = process;
        this.service = service;
        this.backend = backend;
        this.port = port;
    }

    @Override
    public final void run() {
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            return;
        }
        // Ended by a stop, or replaced: nothing to do.
        if (service.teardownRequested.get() || service.tun2socksProcess != process || service.backend != backend) return;
        Log.w("MelvizaTunnel", "tun2socks exited unexpectedly, code=" + code);
        if (service.retryCount.incrementAndGet() <= 3) {
            service.spawnTun2socks(backend, port);
        } else {
            service.reportError(backend, "tun2socks exited (code=" + code + ")", null);
        }
    }
}
