/*
 * Adapts the backend's Tunnel callbacks to WireGuardChannel: each state change is posted to the
 * main thread and applied there. UP starts the timer, notification and CONNECTED event; DOWN
 * clears counters and the timer, cancels the notification and emits DISCONNECTED.
 */
package cc.melviza.app.wireguard;

import org.amnezia.awg.backend.Tunnel;

public final class WireGuardTunnel implements Tunnel {
    final WireGuardChannel owner;

    public WireGuardTunnel(WireGuardChannel channel) {
        owner = channel;
    }

    private static final void handleStateChange(
            State state,
            WireGuardChannel channel) {
        switch (state) {
            case UP:
                channel.connecting = false;
                // A start time set earlier by init is kept, so the shown duration continues.
                if (channel.connectedDate == 0) channel.connectedDate = System.currentTimeMillis();
                channel.startTimer();
                channel.showNotification(channel.currentName);
                channel.emit("CONNECTED");
                return;
            case DOWN:
                channel.connecting = false;
                channel.stopTimer();
                channel.connectedDate = 0L;
                channel.lastTx = 0L;
                channel.lastRx = 0L;
                channel.cancelNotification();
                channel.emit("DISCONNECTED");
                return;
            // Any other state changes nothing.
            default:
        }
    }

    @Override
    public String getName() {
        return "melviza";
    }

    @Override
    public void onStateChange(State state) {
        // Posting makes the channel's fields and timer change only on the main thread, matching
        // doStop and the timer's cleanup.
        owner.mainHandler.post(() -> handleStateChange(state, owner));
    }
}
