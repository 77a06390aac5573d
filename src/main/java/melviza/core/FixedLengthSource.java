/*
 * Reads a response body of known length and marks the exchange complete once that many bytes
 * arrive. Each read asks the base source for no more than 8192 bytes or the remaining count,
 * whichever is less, then subtracts what came back. If the stream ends early, the connection is
 * barred from new exchanges and a ProtocolException is thrown. Closing before the end tries to
 * discard the rest within 100; if that fails, reuse of the connection is stopped too.
 */
package melviza.core;

import java.io.IOException;
import java.net.ProtocolException;

public final class FixedLengthSource extends ResponseBodySource {
    public final ResponseCodec codec;
    /**
     * Bytes still expected. At zero the body is complete and read returns -1.
     */
    public long remaining;


    public FixedLengthSource(ResponseCodec responseCodec, long j) {
        super(responseCodec);
        this.codec = responseCodec;
        this.remaining = j;
        if (j == 0) {
            complete();
        }
    }


    @Override
    public long read(SegmentBuffer buffer, long byteCount) {
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
        long remaining = this.remaining;
        if (remaining == 0) {
            return -1L;
        }
        // Example: with 10000 remaining, the first read requests 8192 and the next requests at
        // most 1808.
        long read = super.read(buffer, Math.min(remaining, 8192L));
        if (read != -1) {
            long j3 = this.remaining - read;
            this.remaining = j3;
            if (j3 == 0) {
                complete();
            }
            return read;
        }
        this.codec.connection.noNewExchanges();
        ProtocolException protocolException = new ProtocolException("unexpected end of stream");
        complete();
        // Throws the checked ProtocolException even though read declares no checked exceptions.
        throw sneakyThrow(protocolException);
    }

    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        if (this.remaining != 0) {
            boolean discarded = false;
            try {
                discarded = SourceUtil.discard(this, 100);
            } catch (Exception e) {
                // discard may throw an undeclared IOException, which is ignored here
                if (!(e instanceof IOException)) {
                    throw e;
                }
            }
            if (!discarded) {
                this.codec.connection.noNewExchanges();
                complete();
            }
        }
        this.closed = true;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
