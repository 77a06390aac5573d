package melviza.core;

/** A key of an entry. */
public interface TomlKey {
    String text();

    void writeTo(TomlWriter writer);
}
