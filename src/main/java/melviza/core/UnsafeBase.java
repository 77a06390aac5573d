/*
 * Subclasses supply byte access and report buffer support; ints and longs go directly to the
 * Unsafe instance held in MemoryBase's field, cast back from that field.
 */
package melviza.core;

import sun.misc.Unsafe;

/** Memory access whose ints and longs go straight to Unsafe. Note putInt's argument order. */
public abstract class UnsafeBase extends MemoryBase {
    public UnsafeBase(Unsafe unsafe) {
        super(unsafe);
    }

    public abstract byte getByte(long offset, Object object);

    public abstract boolean supportsBufferAccess();

    public long getLong(long offset, Object object) {
        return ((Unsafe) this.unsafe).getLong(object, offset);
    }

    public int getInt(long offset, Object object) {
        return ((Unsafe) this.unsafe).getInt(object, offset);
    }

    public void putLong(Object object, long offset, long value) {
        ((Unsafe) this.unsafe).putLong(object, offset, value);
    }

    /**
     * Value comes first here, unlike putLong, but Unsafe still receives object, offset, value.
     */
    public void putInt(int value, long offset, Object object) {
        ((Unsafe) this.unsafe).putInt(object, offset, value);
    }
}
