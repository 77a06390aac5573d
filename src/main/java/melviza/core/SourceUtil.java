package melviza.core;

/** Reading a source to its end. */
public final class SourceUtil {
    /** Reads and drops the rest of the source; false when it did not end within the time. */
    public static boolean discard(ResponseBodySource source, int timeoutMillis) {
        // 200 ms becomes 200,000,000 ns. The long multiplier keeps large timeouts from overflowing
        // int.
        long deadline = System.nanoTime() + timeoutMillis * 1000000L;
        SegmentBuffer buffer = new SegmentBuffer();
        // The time is checked only between reads, so a read that blocks can run past the deadline.
        while (System.nanoTime() < deadline) {
            if (source.read(buffer, 8192) == -1) {
                return true;
            }
        }
        return false;
    }
}
