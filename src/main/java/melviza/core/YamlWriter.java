package melviza.core;

/** Takes written text. */
public interface YamlWriter {
    void append(String text);
}
