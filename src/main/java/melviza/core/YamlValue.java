package melviza.core;

/** A value of an entry. */
public interface YamlValue {
    void writeTo(YamlWriter writer, YamlConfig config);
}
