// Stand-in for the sing-box engine binding (libbox): one status report: speeds (bytes/s) and totals (bytes).
package io.nekohasekai.libbox;

public final class StatusMessage {
    private final long uplink, downlink, uplinkTotal, downlinkTotal;

    public StatusMessage(long uplink, long downlink, long uplinkTotal, long downlinkTotal) {
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    public long getUplink() { return uplink; }

    public long getDownlink() { return downlink; }

    public long getUplinkTotal() { return uplinkTotal; }

    public long getDownlinkTotal() { return downlinkTotal; }
}
