package melviza.core;

/** A value of an entry. */
public interface TomlValue {
    void writeTo(TomlWriter writer, TomlConfig config);
}
