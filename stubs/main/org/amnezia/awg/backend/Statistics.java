// Stand-in for the AmneziaWG library (its backend, config and crypto are not available here).
package org.amnezia.awg.backend;

/** Stand-in for the AmneziaWG backend's traffic counters of a tunnel. */
public class Statistics {
    private final long tx;
    private final long rx;

    public Statistics(long tx, long rx) {
        this.tx = tx;
        this.rx = rx;
    }

    public long totalTx() {
        return tx;
    }

    public long totalRx() {
        return rx;
    }
}
