package melviza.core;

/** Immutable bytes. */
public abstract class ByteData {
    /**
     * Copies length bytes starting at offset into a new array, so later writes to the source do
     * not change the result; a bad range throws.
     */
    public static ByteArrayData copyFrom(byte[] bytes, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        return new ByteArrayData(copy);
    }
}
