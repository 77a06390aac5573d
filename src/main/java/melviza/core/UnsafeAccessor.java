/*
 * Implements UnsafeBase's typed reads and writes for booleans, bytes, floats and doubles. Each
 * byte access goes through UnsafeMemory's big-endian or little-endian helper, picked by
 * IS_BIG_ENDIAN. Floats and doubles become their raw int or long bits and go through the inherited
 * getInt/putInt and getLong/putLong.
 */
package melviza.core;

import sun.misc.Unsafe;

public final class UnsafeAccessor extends UnsafeBase {
    /**
     * Every switch below checks this, yet in each method case 0 and default run identical code.
     */
    public final int variant;

    public UnsafeAccessor(Unsafe unsafe, int variant) {
        super(unsafe);
        this.variant = variant;
    }

    @Override
    public boolean getBoolean(long offset, Object object) {
        boolean bl;
        switch (variant) {
        case 0:
            // Any nonzero byte reads as true, for example 2 gives true, while putBoolean only ever
            // writes 1 or 0.
            bl = UnsafeMemory.IS_BIG_ENDIAN ? UnsafeMemory.getByteBigEndian(offset, object) != 0 : UnsafeMemory.getByteLittleEndian(offset, object) != 0;
            break;
        default:
            bl = UnsafeMemory.IS_BIG_ENDIAN ? UnsafeMemory.getByteBigEndian(offset, object) != 0 : UnsafeMemory.getByteLittleEndian(offset, object) != 0;
        }
        return bl;
    }

    @Override
    public byte getByte(long offset, Object object) {
        byte by;
        switch (variant) {
        case 0:
            by = UnsafeMemory.IS_BIG_ENDIAN ? UnsafeMemory.getByteBigEndian(offset, object) : UnsafeMemory.getByteLittleEndian(offset, object);
            break;
        default:
            by = UnsafeMemory.IS_BIG_ENDIAN ? UnsafeMemory.getByteBigEndian(offset, object) : UnsafeMemory.getByteLittleEndian(offset, object);
        }
        return by;
    }

    @Override
    public double getDouble(long offset, Object object) {
        // Reinterprets the 64 bits from getLong without numeric conversion, so the bits
        // 0x3FF0000000000000 give 1.0.
        return Double.longBitsToDouble(getLong(offset, object));
    }

    @Override
    public float getFloat(long offset, Object object) {
        // Reinterprets getInt's 32 bits as a float, so 0x3F800000 gives 1.0f.
        return Float.intBitsToFloat(getInt(offset, object));
    }

    @Override
    public void putBoolean(Object object, long offset, boolean bl) {
        switch (variant) {
        case 0:
            if (UnsafeMemory.IS_BIG_ENDIAN) {
                UnsafeMemory.putByteBigEndian(object, offset, bl ? (byte)1 : 0);
                break;
            }
            UnsafeMemory.putByteLittleEndian(object, offset, bl ? (byte)1 : 0);
            break;
        default:
            if (UnsafeMemory.IS_BIG_ENDIAN) {
                UnsafeMemory.putByteBigEndian(object, offset, bl ? (byte)1 : 0);
                break;
            }
            UnsafeMemory.putByteLittleEndian(object, offset, bl ? (byte)1 : 0);
        }
    }

    @Override
    public void putByte(Object object, long offset, byte by) {
        switch (variant) {
        case 0:
            if (UnsafeMemory.IS_BIG_ENDIAN) {
                UnsafeMemory.putByteBigEndian(object, offset, by);
                break;
            }
            UnsafeMemory.putByteLittleEndian(object, offset, by);
            break;
        default:
            if (UnsafeMemory.IS_BIG_ENDIAN) {
                UnsafeMemory.putByteBigEndian(object, offset, by);
                break;
            }
            UnsafeMemory.putByteLittleEndian(object, offset, by);
        }
    }

    @Override
    public void putDouble(Object object, long offset, double d) {
        switch (variant) {
        case 0:
            // Double.doubleToLongBits collapses every NaN to one canonical bit pattern before
            // writing.
            putLong(object, offset, Double.doubleToLongBits(d));
            break;
        default:
            putLong(object, offset, Double.doubleToLongBits(d));
        }
    }

    @Override
    public void putFloat(Object object, long offset, float f) {
        switch (variant) {
        case 0:
            // The int bits go first here, matching putInt's value-first parameter order, unlike
            // putLong's object-first order above.
            putInt(Float.floatToIntBits(f), offset, object);
            break;
        default:
            putInt(Float.floatToIntBits(f), offset, object);
        }
    }

    @Override
    public boolean supportsBufferAccess() {
        boolean bl;
        switch (variant) {
        case 0:
            // Both branches report false, so callers see no buffer access for any variant.
            bl = false;
            break;
        default:
            bl = false;
        }
        return bl;
    }
}
