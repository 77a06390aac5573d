package melviza.core;

/** A receive that got no element; cause is set when the channel was closed. */
public final class FailedResult {
    public final Throwable cause;

    public FailedResult(Throwable cause) {
        this.cause = cause;
    }
}
