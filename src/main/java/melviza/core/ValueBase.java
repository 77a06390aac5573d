package melviza.core;

/** Base of the sentinel values. */
public abstract class ValueBase {
    public ValueBase(int unused) {
    }
}
