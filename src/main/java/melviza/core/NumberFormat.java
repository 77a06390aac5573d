/*
 * String helpers over CharSequence: trim, contains and indexOf forward to String, and split cuts
 * text at the earliest of several delimiters.
 */
package melviza.core;

import java.util.ArrayList;
import java.util.List;

/** Text helpers used while parsing numbers and routes. */
public final class NumberFormat {

    public static CharSequence trim(String s) {
        return s.trim();
    }

    public static boolean contains(String s, char c) {
        return s.indexOf(c) >= 0;
    }

    public static int indexOf(CharSequence s, char c, int start, int mask) {
        return s.toString().indexOf(c, start);
    }

    /** Splits at the first delimiter found, into at most limit parts (0 = no limit). */
    public static List<String> split(CharSequence s, String[] delimiters, int limit, int mask) {
        String text = s.toString();
        List<String> parts = new ArrayList<String>();
        int from = 0;
        // With limit n, n-1 cuts are made and the rest becomes the last part. For example, "a,b;c"
        // with delimiters , and ; and limit 2 gives "a" and "b;c".
        while (limit == 0 || parts.size() < limit - 1) {
            int at = -1;
            String found = null;
            for (String d : delimiters) {
                int i = text.indexOf(d, from);
                if (i >= 0 && (at < 0 || i < at)) { at = i; found = d; }
            }
            if (at < 0) break;
            parts.add(text.substring(from, at));
            from = at + found.length();
        }
        // The tail after the last cut is always added, so a text with no delimiter yields one
        // part.
        parts.add(text.substring(from));
        return parts;
    }
}
