package melviza.core;

/** Whitespace test that also counts Unicode space separators. */
public final class CharChecks {
    public static boolean isWhitespace(char c) {
        // isSpaceChar adds separators such as the no-break space, which isWhitespace leaves out.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
