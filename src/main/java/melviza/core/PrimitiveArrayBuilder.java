package melviza.core;

/** Builds a primitive array of growing size. */
public abstract class PrimitiveArrayBuilder {
    /**
     * Returns Object so each subclass can give its own primitive array type.
     */
    public abstract Object build();

    public abstract void ensureCapacity(int capacity);

    public abstract int size();
}
