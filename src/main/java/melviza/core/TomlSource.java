package melviza.core;

/** Where TOML text comes from. */
public interface TomlSource {
}
