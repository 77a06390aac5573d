package melviza.core;

/** Flag shared with a core's LineHandler: set once its tunnel setup has been handed off. */
public final class BooleanRef {
    /**
     * Plain field with no synchronization of its own.
     */
    public boolean element;
}
