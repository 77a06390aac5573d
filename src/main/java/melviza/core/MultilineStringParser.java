/*
 * Reads a value that may span several lines, starting with its first line and pulling more lines
 * from a LineIterator until the text ends with the closing mark of the detected MultilineType; if
 * input runs out first, a ParseException is thrown. The constructor does all the work. trackQuotes
 * keeps the triple-quote flags current so that marks inside triple-quoted text never end the
 * value, lines gathers the consumed text, and parts gathers values extracted from non-string
 * types. closingIndented is settled once from the joined text and then decides how the ending is
 * tested.
 */
package melviza.core;

import java.util.ArrayList;
import java.util.List;

public final class MultilineStringParser {
    public static final MultilineDetector TOKENIZER = new MultilineDetector(0);
    public static final List MULTILINE_TYPES = JoinFields.listOf(new MultilineType[]{MultilineType.BASIC_STRING, MultilineType.LITERAL_STRING});
    public final ParserConfig config;
    /**
     * Three states: null while undecided, TRUE to require the doubled mark over the whole text,
     * FALSE to require one mark on the last line.
     */
    public Boolean closingIndented;
    /**
     * Set while the scan position lies inside a triple-double or triple-single quoted section;
     * they carry over from one line to the next.
     */
    public boolean inTripleDouble;
    public boolean inTripleSingle;
    /**
     * lines holds every consumed line, the first one included; parts gets entries only from later
     * lines of non-string types read outside triple quotes.
     */
    public final ArrayList lines = new ArrayList();
    public final ArrayList parts = new ArrayList();

    public final int startLine;
    public final MultilineType type;

    public MultilineStringParser(ParserConfig config, LineIterator lineIterator, String firstLine) {
        boolean lenient = config.lenient;
        this.config = config;
        this.startLine = lineIterator.lineNumber;
        this.type = MultilineDetector.detect(firstLine, config);
        String closingMark = this.type.closingMark;
        // Types without needsIndentCheck are settled at once to FALSE, while the others start
        // undecided.
        this.closingIndented = this.type.needsIndentCheck ? null : Boolean.FALSE;
        // NOT_A_MULTILINE is reported against the starting line.
        if (this.type == MultilineType.NOT_A_MULTILINE) {
            throw new ParseException("Internal parse exception", this.startLine, 5);
        }
        // The first line is scanned before the loop, so a triple quote opened on it is already
        // tracked when later lines arrive.
        trackQuotes(firstLine);
        this.lines.add(TomlStrings.stripLine(firstLine, lenient));
        boolean closed = false;
        while (((LineCursor) lineIterator.cursor).hasNext()) {
            String line = (String) lineIterator.next();
            trackQuotes(line);
            // String types and lines inside triple quotes are kept verbatim; other lines are
            // stripped and their value is extracted.
            if (!MULTILINE_TYPES.contains(this.type) && !this.inTripleDouble && !this.inTripleSingle) {
                this.parts.add(TomlStrings.extractValue(line, lenient));
                this.lines.add(TomlStrings.stripLine(line, lenient));
            } else {
                this.lines.add(line);
            }
            // While inside triple quotes the ending is not tested, so a closing character inside
            // quoted text cannot end the value.
            if (this.inTripleDouble || this.inTripleSingle) {
                continue;
            }
            // Decided from the joined text. With no opening char it is FALSE. When a second
            // opening char follows, it is TRUE if only whitespace lies between them (adjacent ones
            // count) and FALSE otherwise. With no second one, it stays null while only whitespace
            // follows the first and becomes FALSE otherwise. Once non-null it is never recomputed.
            if (this.closingIndented == null) {
                String joinedString = joinLines();
                char opening = this.type.openingMark.charAt(0);
                int start = NumberFormat.indexOf(joinedString, opening, 0, 6);
                Boolean indented;
                if (start != -1) {
                    start++;
                    int end = NumberFormat.indexOf(joinedString, opening, start, 4);
                    if (end != -1) {
                        String between = joinedString.substring(start, end);
                        boolean isBlank = true;
                        for (int k = 0; k < between.length(); k++) {
                            if (!CharChecks.isWhitespace(between.charAt(k))) {
                                isBlank = false;
                                break;
                            }
                        }
                        indented = isBlank;
                    } else {
                        // Undecided while only whitespace follows the opening mark.
                        String rest = joinedString.substring(start);
                        indented = null;
                        for (int k = 0; k < rest.length(); k++) {
                            if (!CharChecks.isWhitespace(rest.charAt(k))) {
                                indented = Boolean.FALSE;
                                break;
                            }
                        }
                    }
                } else {
                    indented = Boolean.FALSE;
                }
                this.closingIndented = indented;
            }
            // A repeated opening mark needs the closing mark twice.
            boolean endsWithClosing = Boolean.TRUE.equals(this.closingIndented)
                    ? StringChecks.endsWith(NumberFormat.trim(ListUtils.joinToString(this.lines, "", null, null, null, 62)).toString(), closingMark.concat(closingMark))
                    : StringChecks.endsWith(NumberFormat.trim((String) ListUtils.last(this.lines)).toString(), closingMark);
            // With TRUE, all lines are concatenated with no separator and trimmed, and the result
            // must end with the mark twice; otherwise only the trimmed last line must end with it
            // once.
            if (endsWithClosing) {
                closed = true;
                break;
            }
        }
        // Reached when the iterator runs dry before the ending matches; the message names the
        // expected mark and the type, and it points at the starting line.
        if (!closed) {
            throw new ParseException(StringBuilders.of("Expected (", closingMark, ") in the end of ").append(this.type.name()).toString(), this.startLine, 5);
        }
    }

    /**
     * Lines are joined with newlines; for ARRAY, a DispatchLambda bound to this parser is passed
     * to joinToString as the element transform.
     */
    public final String joinLines() {
        if (this.type != MultilineType.ARRAY) {
            return ListUtils.joinToString(this.lines, String.valueOf('\n'), null, null, null, 62);
        }
        return ListUtils.joinToString(this.lines, String.valueOf('\n'), null, null, new DispatchLambda(8, this), 30);
    }

    /**
     * Checks each position that has two more chars after it and toggles a flag on a triple quote;
     * a '#' outside triple quotes ends the scan, and one style is not toggled while the other is
     * open. For example, in ab"""cd the last checked index is 7 - 3 = 4, and the match at index 2
     * sets inTripleDouble.
     */
    public final void trackQuotes(String str) {
        // For string types the flags are never set, so they stay false.
        if (MULTILINE_TYPES.contains(this.type)) {
            return;
        }
        // Lines shorter than three chars cannot hold a triple quote and are skipped.
        int length = str.length() - 3;
        if (length < 0) {
            return;
        }
        int i = 0;
        while (true) {
            if (!this.inTripleDouble && !this.inTripleSingle && str.charAt(i) == '#') {
                return;
            }
            if (!this.inTripleSingle && str.charAt(i) == '\"' && str.charAt(i + 1) == '\"' && str.charAt(i + 2) == '\"') {
                this.inTripleDouble = !this.inTripleDouble;
            } else if (!this.inTripleDouble && str.charAt(i) == '\'' && str.charAt(i + 1) == '\'' && str.charAt(i + 2) == '\'') {
                this.inTripleSingle = !this.inTripleSingle;
            }
            if (i == length) {
                return;
            } else {
                i++;
            }
        }
    }
}
