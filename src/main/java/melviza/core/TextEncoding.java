package melviza.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Charset used for the text sent to the cores. */
public final class TextEncoding {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
}
