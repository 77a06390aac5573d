package melviza.core;

/** Makes the result of a receive from a closed channel. */
public final class ReceiveResultFactory {
    public static Object closed(Throwable cause) {
        // A new result on every call, with the given cause, which may be null as in FAILED.
        return new FailedResult(cause);
    }
}
