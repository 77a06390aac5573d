package melviza.core;

/** Small string builders. */
public final class StringHelper {
    /** Left-pads with '0' to the given length: padStart(2, "5") is "05". */
    public static String padStart(int length, String text) {
        StringBuilder sb = new StringBuilder();
        // Text already at or past the length is returned as is: padStart(2, "123") is "123".
        for (int i = text.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(text).toString();
    }

    /** The prefix followed by the number. */
    public static String concat(int value, String prefix) {
        // For example, concat(7, "v") is "v7".
        return prefix + value;
    }
}
