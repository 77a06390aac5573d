package melviza.core;

/** The kind of a serialized singleton object. */
public final class ObjectKind {
    /**
     * The only instance, since the constructor is private.
     */
    public static final ObjectKind INSTANCE = new ObjectKind();

    private ObjectKind() {
    }
}
