package melviza.core;

/** Reads a response from its connection. */
public abstract class ResponseCodec {
    /**
     * Not set here; it is null until assigned.
     */
    public CodecConnection connection;

    /** Bytes read into the buffer, or -1 at the end of the stream. */
    public abstract long read(SegmentBuffer buffer, long byteCount);
}
