package melviza.core;

/** The core a MelvizaTunnelService runs; NONE when no tunnel is up. */
public enum BackendType {
    /**
     * FdSenderTask reads the service's value at start to label its error report.
     */
    NONE, HY2, NAIVE, MIERU
}
