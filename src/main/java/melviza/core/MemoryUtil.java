/*
 * Picks between two byte accessors of UnsafeMemory. The Safe methods use the big-endian byte
 * routines and the Unsafe ones the little-endian routines; useSafe tells callers which pair to
 * use.
 */
package melviza.core;

/** Byte access of UnsafeMemory; useSafe is set on big-endian platforms and picks that form. */
public final class MemoryUtil {
    public static final boolean useSafe = UnsafeMemory.IS_BIG_ENDIAN;

    public static void putByteSafe(Object object, long offset, byte value) {
        UnsafeMemory.putByteBigEndian(object, offset, value);
    }

    public static void putByteUnsafe(Object object, long offset, byte value) {
        UnsafeMemory.putByteLittleEndian(object, offset, value);
    }

    /**
     * A boolean is read as one byte, and any nonzero byte counts as true.
     */
    public static boolean getBooleanSafe(long offset, Object object) {
        return UnsafeMemory.getByteBigEndian(offset, object) != 0;
    }

    public static boolean getBooleanUnsafe(long offset, Object object) {
        return UnsafeMemory.getByteLittleEndian(offset, object) != 0;
    }
}
