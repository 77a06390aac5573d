package melviza.core;

/** Collects values. */
public interface ValueCollector {
}
