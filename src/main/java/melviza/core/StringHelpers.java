package melviza.core;

/** String trimming and affix removal. */
public final class StringHelpers {
    public static CharSequence trim(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && CharChecks.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && CharChecks.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!CharChecks.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static String removeSuffix(String text, String suffix) {
        return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
    }
}
