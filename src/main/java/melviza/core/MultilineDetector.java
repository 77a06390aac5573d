/*
 * Looks at the value part of a line and reports the multiline kind whose opening mark it starts
 * with, when that kind's closing mark does not follow on the same line.
 */
package melviza.core;

/** Tells which multiline value, if any, a line opens without closing it. */
public final class MultilineDetector {
    public MultilineDetector(int unused) {
        this();
    }

    private MultilineDetector() {
    }

    public static MultilineType detect(String line, ParserConfig config) {
        String value = (String) TomlStrings.extractValue(line, config.lenient);
        // Searching from index 3 skips the opening quotes, so a value that opens and closes with
        // triple quotes on one line is not multiline.
        if (value.startsWith("\"\"\"") && value.indexOf("\"\"\"", 3) < 0) {
            return MultilineType.BASIC_STRING;
        }
        if (value.startsWith("'''") && value.indexOf("'''", 3) < 0) {
            return MultilineType.LITERAL_STRING;
        }
        if (value.startsWith("[") && TomlStrings.indexOfChar(value, true, ']', 0) < 0) {
            return MultilineType.ARRAY;
        }
        return MultilineType.NOT_A_MULTILINE;
    }
}
