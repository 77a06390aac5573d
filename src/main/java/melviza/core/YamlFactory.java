package melviza.core;

/** Places entries under their parents. */
public final class YamlFactory {
    public static YamlNodeResult resolve(YamlEntry entry, YamlNode parent) {
        return new YamlNodeResult(entry, parent);
    }
}
