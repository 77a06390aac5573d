package melviza.core;

/** Number parsing that gives null instead of throwing. */
public final class NumberParser {

    public static Integer parseIntOrNull(String s) {
        try {
            return Integer.valueOf(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            // Non-numeric input, out-of-range input and null input all give null.
            return null;
        }
    }
}
