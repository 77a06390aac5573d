package melviza.core;

/** Gives the serializer of the message types it supports. */
public interface MessageFactory {
    /**
     * Check supportsType first; the interface fixes no result for other classes.
     */
    MessageSerializer serializerFor(Class<?> cls);

    boolean supportsType(Class<?> cls);
}
