package melviza.core;

/** What a wrapper is built from. */
public interface WrapperSource {
}
