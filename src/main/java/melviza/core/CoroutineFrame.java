package melviza.core;

/** A frame of a suspended call chain. */
public interface CoroutineFrame {
    /**
     * The caller's frame, for walking the chain outward.
     */
    CoroutineFrame getCallerFrame();
}
