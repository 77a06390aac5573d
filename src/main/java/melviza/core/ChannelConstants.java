package melviza.core;

/** Markers a channel leaves in or reads from its cells, and the cells per segment. */
public final class ChannelConstants {
    /**
     * 32 cells per segment.
     */
    public static final int SEGMENT_SIZE = 32;

    /**
     * Each marker is its own instance, so cells can tell them apart by identity.
     */
    public static final Marker RECEIVE_MARKER = new Marker();

    public static final Marker SUSPENDED = new Marker();

    public static final Marker SUSPENDED_NO_WAITER = new Marker();

    public static final Marker CELL_FAILED = new Marker();
}
