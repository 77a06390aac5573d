package melviza.core;

/** A short array as a value. */
public final class ShortArrayValue {
    public final short[] values;

    public ShortArrayValue(short[] values) {
        // Keeps the given array, not a copy, so later changes to it show here.
        this.values = values;
    }
}
