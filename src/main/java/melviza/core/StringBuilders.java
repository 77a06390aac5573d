package melviza.core;

/** Starts a builder with three parts. */
public final class StringBuilders {
    public static StringBuilder of(String first, String second, String third) {
        // A null first part throws; a null second or third part appends "null".
        return new StringBuilder(first).append(second).append(third);
    }
}
