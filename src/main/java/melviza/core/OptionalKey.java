package melviza.core;

/** A key whose value may be absent. */
public interface OptionalKey {
}
