/*
 * Immutable holder for a single ValueRef.
 */
package melviza.core;

public final class ValueHolder {
    public final ValueRef value;

    public ValueHolder(ValueRef valueRef) {
        this.value = valueRef;
    }
}
