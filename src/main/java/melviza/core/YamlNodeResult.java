package melviza.core;

/** An entry placed under its parent node. */
public final class YamlNodeResult {
    public final YamlEntry entry;

    public final YamlNode parent;

    public YamlNodeResult(YamlEntry entry, YamlNode parent) {
        this.entry = entry;
        this.parent = parent;
    }
}
