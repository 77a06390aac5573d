package melviza.core;

/** Places entries under their parents. */
public final class TomlFactory {
    public static TomlNodeResult resolve(TomlEntry entry, TomlNode parent) {
        return new TomlNodeResult(entry, parent);
    }
}
