package melviza.core;

/** Tells what went wrong. */
public interface ErrorDetail {
    String describe();
}
