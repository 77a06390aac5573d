package melviza.core;

/** Held by a Lazy until its value is computed, so null stays a valid value. */
public final class Uninitialized {
    public static final Object value = new Uninitialized();

    private Uninitialized() {
    }
}
