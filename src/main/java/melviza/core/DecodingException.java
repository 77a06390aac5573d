package melviza.core;

/** Input that does not fit the expected shape. */
public final class DecodingException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public DecodingException(String message) {
        super(message);
    }
}
