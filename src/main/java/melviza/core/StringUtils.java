package melviza.core;

/** String checks used by the sing-box service. */
public final class StringUtils {

    public static boolean isBlank(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }

    /** Index of c in s from start, or -1; mask bit 2 means start was left at its default, 0. */
    public static int indexOf(CharSequence s, char c, int start, int mask) {
        if ((mask & 2) != 0) start = 0;
        for (int i = start; i < s.length(); i++) {
            if (s.charAt(i) == c) return i;
        }
        return -1;
    }
}
