package melviza.core;

/** Results of a receive that got no element. */
public final class ReceiveResult {
    public static final ReceiveResultFactory FACTORY = new ReceiveResultFactory();

    /**
     * A shared failure that carries no cause.
     */
    public static final FailedResult FAILED = new FailedResult(null);
}
