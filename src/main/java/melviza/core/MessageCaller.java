package melviza.core;

/** Calls a handler for a message. */
public interface MessageCaller {
    /**
     * Returns Object, so callers cast the result.
     */
    Object call(ElementHandler handler, CallOptions options);

    PickerConfig getState();
}
