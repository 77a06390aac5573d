package melviza.core;

/** A parse error at a line; the code tells its kind. */
public class ParseException extends RuntimeException {
    public final int line;

    public final int code;

    public ParseException(String message, int line, int code) {
        super("Line " + line + ": " + message);
        this.line = line;
        this.code = code;
    }
}
