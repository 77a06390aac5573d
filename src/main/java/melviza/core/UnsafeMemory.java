/*
 * Gets the Unsafe singleton by reflection and emulates single-byte reads and writes with aligned
 * int access. The offset is rounded down to a multiple of four, and the byte is shifted into or
 * out of that int. Big-endian order counts the shift from the opposite end of the word.
 */
package melviza.core;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

/**
 * Byte access through the aligned int that holds the byte, for platforms whose Unsafe has no byte
 * access. The byte's shift in that int depends on the byte order.
 */
public final class UnsafeMemory {
    public static final boolean IS_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    public static final Unsafe UNSAFE = load();

    private static Unsafe load() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            // The field is static, so get takes null; any failure fails class initialization.
            return (Unsafe) field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte getByteBigEndian(long offset, Object object) {
        // For offset 6: aligned is 4 and ~6&3 is 1, so the shift is 8; little-endian would shift
        // by 16.
        return (byte) (UNSAFE.getInt(object, offset & ~3L) >>> (int) ((~offset & 3) << 3));
    }

    public static byte getByteLittleEndian(long offset, Object object) {
        return (byte) (UNSAFE.getInt(object, offset & ~3L) >>> (int) ((offset & 3) << 3));
    }

    public static void putByteBigEndian(Object object, long offset, byte value) {
        putByteAtShift(object, offset, value, (int) ((~offset & 3) << 3));
    }

    public static void putByteLittleEndian(Object object, long offset, byte value) {
        putByteAtShift(object, offset, value, (int) ((offset & 3) << 3));
    }

    private static void putByteAtShift(Object object, long offset, byte value, int shift) {
        long aligned = offset & ~3L;
        int word = UNSAFE.getInt(object, aligned);
        // Clears the byte's eight bits and ORs in the value masked to 255, so sign extension
        // cannot touch the other three bytes.
        UNSAFE.putInt(object, aligned, (word & ~(255 << shift)) | ((value & 255) << shift));
    }
}
