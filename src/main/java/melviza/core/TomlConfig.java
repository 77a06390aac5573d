package melviza.core;

/** Settings of a writer. */
public interface TomlConfig {
}
