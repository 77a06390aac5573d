package melviza.core;

/** A type a parser expected, by name. */
public final class ExpectedType {
    /**
     * Null until set.
     */
    public String name;
}
