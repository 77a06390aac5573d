package melviza.core;

/** Work run under a guard such as a transaction. */
public interface GuardedWork {
    /**
     * Returns Object, so callers cast the result to the type they expect.
     */
    Object execute();
}
