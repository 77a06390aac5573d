package melviza.core;

/** A factory that holds nothing. */
public final class NullHolder {
}
