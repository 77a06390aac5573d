package melviza.core;

/** A reference to a value. */
public interface ValueRef {
}
