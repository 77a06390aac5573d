package melviza.core;

/** Suffix test on strings. */
public final class StringChecks {
    public static boolean endsWith(String text, String suffix) {
        // Case-sensitive; a null text or suffix throws.
        return text.endsWith(suffix);
    }
}
