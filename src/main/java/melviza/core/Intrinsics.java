package melviza.core;

import java.util.Objects;

/** Equality that treats two nulls as equal. */
public final class Intrinsics {
    public static boolean areEqual(Object first, Object second) {
        // Two nulls give true, one null gives false; otherwise first.equals(second) decides.
        return Objects.equals(first, second);
    }
}
