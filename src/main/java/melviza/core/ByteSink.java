package melviza.core;

/** Takes bytes. */
public interface ByteSink {
}
