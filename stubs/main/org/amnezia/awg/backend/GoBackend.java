// Stand-in for the AmneziaWG library (its backend, config and crypto are not available here).
package org.amnezia.awg.backend;

import android.content.Context;

import org.amnezia.awg.config.Config;

/**
 * Stand-in for the AmneziaWG Go backend: a plain tunnel device that keeps one tunnel's state and
 * tells the tunnel when it changes. It carries no traffic, so its counters stay at zero.
 */
public final class GoBackend {
    private Tunnel current;
    private Config currentConfig;

    public GoBackend(Context context) {
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        return new Statistics(0, 0);
    }

    /** UP needs a config and replaces any other tunnel that is up; DOWN ends the tunnel. */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State old = getState(tunnel);
        if (state == Tunnel.State.UP) {
            // The library's GoBackend throws a BackendException for a missing config, not an
            // IllegalArgumentException.
            if (config == null) throw new IllegalArgumentException("No config to bring the tunnel up");
            if (current != null && current != tunnel) {
                Tunnel previous = current;
                current = null;
                previous.onStateChange(Tunnel.State.DOWN);
            }
            current = tunnel;
            currentConfig = config;
        } else if (current == tunnel) {
            current = null;
            currentConfig = null;
        }
        if (state != old) tunnel.onStateChange(state);
        return state;
    }
}
