package melviza.core;

/** A parse error in an inline table or array. */
public final class TomlParseException extends ParseException {
    public TomlParseException(String message, int line, int code) {
        super(message, line, code);
    }
}
