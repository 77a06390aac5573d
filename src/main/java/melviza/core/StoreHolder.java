package melviza.core;

/** Holds the store a task works on. */
public final class StoreHolder {
    /**
     * Null until assigned.
     */
    public Object instance;
}
