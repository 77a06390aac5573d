package melviza.core;

import java.security.SecureRandom;

/** Random bytes from a SecureRandom. */
public final class RandomBytes {
    public static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        // Size 0 gives an empty array; a negative size throws.
        random.nextBytes(bytes);
        return bytes;
    }
}
