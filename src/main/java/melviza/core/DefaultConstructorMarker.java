package melviza.core;

/** Marks the synthetic constructors of companion objects; never instantiated. */
public final class DefaultConstructorMarker {
    /**
     * Private, so only null can be passed where this type is expected.
     */
    private DefaultConstructorMarker() {
    }
}
