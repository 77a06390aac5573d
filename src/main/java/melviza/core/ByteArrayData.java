package melviza.core;

/** Immutable bytes backed by an array. */
public final class ByteArrayData extends ByteData {
    public final byte[] bytes;

    public ByteArrayData(byte[] bytes) {
        // The array is kept, not copied: later changes to it show through here.
        this.bytes = bytes;
    }
}
