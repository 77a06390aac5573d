package melviza.core;

/** Computes the value of a Lazy. */
public interface Initializer {
    /**
     * Its result is the value the Lazy keeps.
     */
    Object invoke();
}
