package melviza.core;

/** An entry placed under its parent node. */
public final class TomlNodeResult {
    public final TomlEntry entry;

    public final TomlNode parent;

    public TomlNodeResult(TomlEntry entry, TomlNode parent) {
        this.entry = entry;
        this.parent = parent;
    }
}
