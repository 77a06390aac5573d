package melviza.core;

/** Base of the checked exceptions of the message code. */
public class BaseException extends Exception {
    public BaseException(String message) {
        // Only a message is kept; there is no cause.
        super(message);
    }
}
