package melviza.core;

/** A key and its value. */
public interface TomlEntry {
    void setKey(TomlKey key);

    TomlNodeResult resolve(TomlNode parent);

    String getKeyName();

    TomlKey getKey();

    TomlValue getValue();
}
