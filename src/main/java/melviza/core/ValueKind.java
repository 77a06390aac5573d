package melviza.core;

/** How a parsed value is written. */
public enum ValueKind {
    DEFAULT
}
