package melviza.core;

/** Parser switches. */
public final class ParseOptions {
    /**
     * A new instance starts with this off.
     */
    public boolean allowEscapes;
}
