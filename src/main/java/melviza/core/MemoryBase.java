package melviza.core;

/** Reads and writes primitives at an offset in an object; unsafe is the sun.misc.Unsafe used. */
public abstract class MemoryBase {
    /**
     * Typed as Object, so subclasses cast it before use.
     */
    public final Object unsafe;

    public MemoryBase(Object unsafe) {
        this.unsafe = unsafe;
    }

    /**
     * Getters take the offset first and setters take the object first; overrides keep that order.
     */
    public abstract boolean getBoolean(long offset, Object object);

    public abstract double getDouble(long offset, Object object);

    public abstract float getFloat(long offset, Object object);

    public abstract void putBoolean(Object object, long offset, boolean value);

    public abstract void putByte(Object object, long offset, byte value);

    public abstract void putDouble(Object object, long offset, double value);

    public abstract void putFloat(Object object, long offset, float value);
}
