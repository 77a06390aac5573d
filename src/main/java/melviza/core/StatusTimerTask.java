package melviza.core;

import android.util.Log;

import cc.melviza.app.tunnel.MelvizaTunnelService;

import java.util.TimerTask;

/**
 * The Mieru channel's status timer. Each tick is handed to the main looper, which sends one event:
 * duration, upload speed, download speed, total upload, total download, state (all strings).
 */
public final class StatusTimerTask extends TimerTask {
    public final MieruChannel channel;

    public StatusTimerTask(MieruChannel channel) {
        this.channel = channel;
    }

    @Override
    public final void run() {
        // This runs on the timer thread; the work is moved to the main looper.
        channel.mainHandler.post(this::tick);
    }

    public final void tick() {
        MieruChannel c = channel;
        // A tick queued before a stop sends nothing after the stop's DISCONNECTED.
        if (c.stopping) return;
        try {
            c.tickCount++;
            // While the tunnel is down, the stored totals are left alone, so the next CONNECTED
            // tick measures from them.
            if (!MelvizaTunnelService.mieruRunning) {
                c.send(c.running ? "CONNECTING" : "DISCONNECTED", 0, 0, 0, 0);
                return;
            }
            long upload = MelvizaTunnelService.txBytes;
            long download = MelvizaTunnelService.rxBytes;
            long uploadSpeed = upload - c.uploadBytes;
            long downloadSpeed = download - c.downloadBytes;
            c.uploadBytes = upload;
            c.downloadBytes = download;
            // Speeds are per-tick deltas clamped at 0. For example, totals dropping from 5000 to
            // 1200 report 0 rather than -3800.
            c.send("CONNECTED", uploadSpeed < 0 ? 0 : uploadSpeed, downloadSpeed < 0 ? 0 : downloadSpeed, upload, download);
        } catch (Exception e) {
            // Errors are logged, and later ticks still run.
            Log.w("MieruChannel", "Mieru timer error: " + e.getMessage());
        }
    }
}
