package melviza.core;

/** A key of an entry. */
public interface YamlKey {
    String text();

    void writeTo(YamlWriter writer);
}
