package melviza.core;

import java.util.Arrays;

/** Keeps a copy of a serialized key's bytes. */
public final class KeyDecoder {
    public static Object decode(byte[] bytes) {
        // A copy, so later writes to the caller's array do not change it; a null array throws.
        return Arrays.copyOf(bytes, bytes.length);
    }
}
