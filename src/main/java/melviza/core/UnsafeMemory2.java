/*
 * Raw memory accessor built on sun.misc.Unsafe, reading and writing at a byte offset within an
 * object. Doubles and floats pass through their long and int bit patterns. Bytes and booleans go
 * through MemoryUtil, which picks its safe or unsafe path from the useSafe flag.
 */
package melviza.core;

import sun.misc.Unsafe;

public final class UnsafeMemory2 extends MemoryBase {
    public UnsafeMemory2(Object obj) {
        super(obj);
    }

    @Override
    public double getDouble(long j, Object obj) {
        // Reads 64 raw bits and reinterprets them as a double, the reverse of putDouble.
        return Double.longBitsToDouble(((Unsafe) this.unsafe).getLong(obj, j));
    }

    @Override
    public float getFloat(long j, Object obj) {
        return Float.intBitsToFloat(((Unsafe) this.unsafe).getInt(obj, j));
    }

    @Override
    public void putBoolean( Object obj, long j, boolean z) {
        if (MemoryUtil.useSafe) {
            // Booleans are stored as byte 1 for true and 0 for false.
            MemoryUtil.putByteSafe(obj, j, z ? (byte) 1 : (byte) 0);
        } else {
            MemoryUtil.putByteUnsafe(obj, j, z ? (byte) 1 : (byte) 0);
        }
    }

    @Override
    public void putByte(Object obj, long j, byte b) {
        if (MemoryUtil.useSafe) {
            MemoryUtil.putByteSafe(obj, j, b);
        } else {
            MemoryUtil.putByteUnsafe(obj, j, b);
        }
    }

    @Override
    public void putDouble(Object obj, long j, double d) {
        ((Unsafe) this.unsafe).putLong(obj, j, Double.doubleToLongBits(d));
    }

    @Override
    public void putFloat(Object obj, long j, float f) {
        ((Unsafe) this.unsafe).putInt(obj, j, Float.floatToIntBits(f));
    }

    @Override
    public boolean getBoolean(long j, Object obj) {
        // The read uses the same useSafe choice as putBoolean, so both go down the same path.
        return MemoryUtil.useSafe ? MemoryUtil.getBooleanSafe(j, obj) : MemoryUtil.getBooleanUnsafe(j, obj);
    }


}
