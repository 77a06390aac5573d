package melviza.core;

/** A value that may span lines, with the marks that open and close it. */
public enum MultilineType {
    /**
     * The closing mark equals the opening mark, so a closing mark can't be told apart by its text
     * alone.
     */
    BASIC_STRING("\"\"\"", "\"\"\"", false),
    LITERAL_STRING("'''", "'''", false),
    // A second '[' right after the first means the closing ']' comes doubled too.
    ARRAY("[", "]", true),
    NOT_A_MULTILINE("", "", false);

    public final String openingMark;

    public final String closingMark;

    /**
     * Only ARRAY sets this.
     */
    public final boolean needsIndentCheck;

    MultilineType(String openingMark, String closingMark, boolean needsIndentCheck) {
        this.openingMark = openingMark;
        this.closingMark = closingMark;
        this.needsIndentCheck = needsIndentCheck;
    }
}
