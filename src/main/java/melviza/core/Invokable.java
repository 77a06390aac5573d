package melviza.core;

/** A function object. */
public interface Invokable {
}
