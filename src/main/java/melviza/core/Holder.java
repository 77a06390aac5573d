/*
 * Wraps a single TomlSource in a public final field.
 */
package melviza.core;

public final class Holder {

    public final TomlSource delegate;

    public Holder(TomlSource delegate) {
        this.delegate = delegate;
    }
}
