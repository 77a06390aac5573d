package melviza.core;

/** Gives the info of the message classes it supports. */
public interface MessageInfoFactory {
    boolean isSupported(Class cls);

    /**
     * Check isSupported first; the interface fixes no result for other classes.
     */
    MessageInfo messageInfoFor(Class cls);
}
