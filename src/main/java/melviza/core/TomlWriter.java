package melviza.core;

/** Takes written text. */
public interface TomlWriter {
    void append(String text);
}
