package melviza.core;

/** A function of two arguments. */
public interface ValueBiFunction {
    Object invoke(Object first, Object second);
}
