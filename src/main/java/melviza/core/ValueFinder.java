package melviza.core;

/** Looks a value up by key. */
public interface ValueFinder {
    Object findOptional(Object key);
}
