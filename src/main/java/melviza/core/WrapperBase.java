/*
 * Abstract holder of the one source subclasses are built from.
 */
package melviza.core;

/** Wraps one source. */
public abstract class WrapperBase {
    public final WrapperSource source;

    public WrapperBase(WrapperSource source) {
        this.source = source;
    }
}
