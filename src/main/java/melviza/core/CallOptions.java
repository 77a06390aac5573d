package melviza.core;

/** Receives the result of a suspended call. */
public interface CallOptions {
    ContinuationContext getContext();

    /**
     * Takes the outcome of the suspended call.
     */
    void resumeWith(Object result);
}
