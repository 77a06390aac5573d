package melviza.core;

/** A function of one argument. */
public interface ValueFunction {
    Object apply(Object value);
}
