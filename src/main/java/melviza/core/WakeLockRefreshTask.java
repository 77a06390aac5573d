package melviza.core;

import cc.melviza.app.tunnel.MelvizaTunnelService;

/** Main-thread tasks of the tunnel service, chosen by kind: 4 re-acquires the timed wake lock. */
public final class WakeLockRefreshTask implements Runnable {
    public final int kind;
    public final MelvizaTunnelService service;

    public WakeLockRefreshTask(int kind, MelvizaTunnelService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
                // acquireWakeLock posts the next refresh; teardown removes it.
                service.acquireWakeLock();
                return;
            default:
                return;
        }
    }
}
