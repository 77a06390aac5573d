package melviza.core;

/** A span of time in two parts. */
public final class TimeSpan {
    public static final TimeSpan ZERO = new TimeSpan(0, 0);

    public final long first;

    public final long second;

    public TimeSpan(long first, long second) {
        this.first = first;
        this.second = second;
    }
}
