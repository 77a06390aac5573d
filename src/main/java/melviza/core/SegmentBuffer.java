package melviza.core;

/** A buffer read into. */
public final class SegmentBuffer {
}
