/*
 * A bare holder for a stack: an array that starts with 8 slots, a count of used slots and an
 * owner.
 */
package melviza.core;

public final class ObjectStack {
    public Object[] elements = new Object[8];
    public int size = 0;
    public StackOwner owner;
}
