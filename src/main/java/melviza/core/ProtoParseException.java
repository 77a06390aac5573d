package melviza.core;

import java.io.IOException;

/** Bytes that are not a valid encoded message. */
public final class ProtoParseException extends IOException {
    /**
     * A checked exception, being an IOException, so callers must handle it.
     */
    public ProtoParseException(String message) {
        super(message);
    }
}
