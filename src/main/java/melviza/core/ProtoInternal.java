package melviza.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Shared constants of the message code. */
public final class ProtoInternal {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
