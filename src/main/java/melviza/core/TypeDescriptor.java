package melviza.core;

/** Describes a serialized type by its name. */
public final class TypeDescriptor {
    public final String serialName;

    public TypeDescriptor(String serialName) {
        this.serialName = serialName;
    }
}
