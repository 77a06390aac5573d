package melviza.core;

/** Parser switches of the multiline reader. */
public final class ParserConfig {
    /**
     * A new instance starts with this off.
     */
    public boolean lenient;
}
