/*
 * Samples tunnel state and traffic totals once a second for WireGuardChannel and pushes CONNECTED
 * status lists to its event sink. Each Timer tick only queues runTick on the channel's executor;
 * runTick queries the backend there and posts either a disconnect cleanup or a status publish to
 * the main thread. Speeds are differences between the current totals and the channel's
 * lastTx/lastRx, which runTick then overwrites.
 */
package cc.melviza.app.wireguard;

import android.util.Log;

import io.flutter.plugin.common.EventChannel;

import java.util.Arrays;
import java.util.TimerTask;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Statistics;
import org.amnezia.awg.backend.Tunnel;

public final class WireGuardStatusTimerTask extends TimerTask {
    final WireGuardChannel owner;

    public WireGuardStatusTimerTask(WireGuardChannel channel) {
        this.owner = channel;
    }

    /**
     * Runs on the channel executor. If the tunnel is no longer UP, cleanup is posted and no
     * statistics are read.
     */
    private static final void runTick(WireGuardChannel channel) {
        try {
            GoBackend b = WireGuardChannel.backend(channel.activity);
            if (b.getState(channel.tunnel) != Tunnel.State.UP) {
                channel.mainHandler.post(() -> stopAfterDisconnect(channel));
                return;
            }
            // In background, statistics are only sampled every BG_SKIP_TICKS ticks
            if (channel.isAppInBackground) {
                channel.bgTickCounter++;
                if (channel.bgTickCounter < WireGuardChannel.BG_SKIP_TICKS) return;
                channel.bgTickCounter = 0;
            }
            Statistics stats = b.getStatistics(channel.tunnel);
            long totalTx = stats.totalTx();
            long totalRx = stats.totalRx();
            // Bytes since the last sample, e.g. lastTx 1000 and total 1500 give 500; clamped to 0
            // when totals fall below the baseline. In background one sample spans BG_SKIP_TICKS
            // ticks, so the value covers that whole span.
            long txSpeed = Math.max(0, totalTx - channel.lastTx);
            long rxSpeed = Math.max(0, totalRx - channel.lastRx);
            channel.lastTx = totalTx;
            channel.lastRx = totalRx;
            channel.mainHandler.post(() -> publishStatus(channel, txSpeed, rxSpeed, totalTx, totalRx));
        } catch (Exception e) {
            Log.w(WireGuardChannel.TAG, "WG timer error: " + e.getMessage());
        }
    }

    private static final void stopAfterDisconnect(WireGuardChannel channel) {
        channel.stopTimer();
        channel.connectedDate = 0L;
        channel.cancelNotification();
        channel.emit("DISCONNECTED");
    }

    private static final void publishStatus(WireGuardChannel channel, long txSpeed, long rxSpeed, long totalTx, long totalRx) {
        EventChannel.EventSink eventSink = channel.eventSink;
        if (eventSink != null) {
            eventSink.success(Arrays.asList(
                    channel.durationString(),
                    String.valueOf(txSpeed),
                    String.valueOf(rxSpeed),
                    String.valueOf(totalTx),
                    String.valueOf(totalRx),
                    "CONNECTED"
            ));
        }
    }

    @Override
    public void run() {
        // Hands work from the Timer thread to the executor so backend calls stay ordered with
        // start and stop.
        owner.executor.execute(() -> runTick(owner));
    }
}
