package melviza.core;

/** A key and its value. */
public interface YamlEntry {
    void setKey(YamlKey key);

    YamlNodeResult resolve(YamlNode parent);

    String getKeyName();

    YamlKey getKey();

    YamlValue getValue();
}
