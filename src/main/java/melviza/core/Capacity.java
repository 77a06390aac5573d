package melviza.core;

/** The initial capacity of a hash table for a number of elements at the default load factor. */
public final class Capacity {
    public static int forSize(int expectedSize) {
        if (expectedSize < 3) {
            // Below 3, the size plus one: 2 gives 3.
            return expectedSize + 1;
        }
        // 12 gives 12 / 0.75 + 1 = 17. From 2^30 up, Integer.MAX_VALUE.
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}
