package melviza.core;

/** Holder of shared defaults. */
public final class DefaultsHolder {
}
