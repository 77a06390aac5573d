// Stand-in for the AmneziaWG library (its backend, config and crypto are not available here).
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

/** Stand-in for the AmneziaWG key type: 32 raw bytes of a Curve25519 key, shown as base64. */
public final class Key {
    public static final int LENGTH = 32;
    private final byte[] bytes;

    public Key(byte[] bytes) {
        if (bytes.length != LENGTH) throw new IllegalArgumentException("A key has " + LENGTH + " bytes, not " + bytes.length);
        this.bytes = bytes.clone();
    }

    public static Key fromBase64(String base64) {
        // Bad input throws IllegalArgumentException here, while the library's version throws a
        // checked KeyFormatException.
        return new Key(Base64.getDecoder().decode(base64.trim()));
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && Arrays.equals(bytes, ((Key) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
