/*
 * Wraps a single int that cannot change after construction.
 */
package melviza.core;

/** An int value. */
public final class IntSpec {
    public final int value;

    public IntSpec(int value) {
        this.value = value;
    }
}
