package melviza.core;

/** Reads a response body through its codec and tells when the body is done. */
public abstract class ResponseBodySource {
    public final ResponseCodec responseCodec;

    public boolean closed;

    public boolean completed;

    public ResponseBodySource(ResponseCodec responseCodec) {
        this.responseCodec = responseCodec;
    }

    public long read(SegmentBuffer buffer, long byteCount) {
        // Returns the codec's result as is, including -1 at the end of the stream.
        return this.responseCodec.read(buffer, byteCount);
    }

    public final void complete() {
        // Only marks completion; closed is left as it is.
        this.completed = true;
    }

    public abstract void close();
}
