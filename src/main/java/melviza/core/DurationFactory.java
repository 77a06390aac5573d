/*
 * Builds TimeSpan values, returning the shared TimeSpan.ZERO when both parts are zero and a new
 * instance otherwise.
 */
package melviza.core;

public final class DurationFactory {
    public DurationFactory(int unused) {
        this();
    }

    private DurationFactory() {
    }

    public static TimeSpan of(long first, long second) {
        // The OR is zero only when both longs are zero.
        if ((first | second) == 0) {
            return TimeSpan.ZERO;
        }
        return new TimeSpan(first, second);
    }
}
