package melviza.core;

/** A piece of a byte buffer, linked to its neighbours; shared ones are also read by another buffer. */
public final class Segment {
    public final byte[] data;

    public int pos;

    public int limit;

    public boolean shared;

    public Segment next;

    public Segment prev;

    public Segment() {
        // A default segment holds 8192 bytes. It starts empty, with pos and limit both 0, and
        // unshared.
        this(new byte[8192], 0, 0, false);
    }

    public Segment(byte[] data, int pos, int limit, boolean shared) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
    }
}
