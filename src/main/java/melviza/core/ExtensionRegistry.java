package melviza.core;

/** The extensions known while parsing; the empty one knows none. */
public final class ExtensionRegistry {
    public static final ExtensionRegistry EMPTY = new ExtensionRegistry();

    /**
     * Always the same shared instance.
     */
    public static ExtensionRegistry getEmptyRegistry() {
        return EMPTY;
    }
}
