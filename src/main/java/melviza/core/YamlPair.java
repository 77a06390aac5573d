package melviza.core;

import java.util.List;

public final class YamlPair extends YamlNode implements YamlEntry {
    public YamlKey key;

    public final String keyName;

    public final int level;

    public final YamlValue value;

    /**
     * keyName is read once from the key here. A later setKey changes the key but not the name that
     * getKeyName returns.
     */
    public YamlPair(YamlKey key, YamlValue value, int i, List list, String str) {
        super(i, str, list);
        this.key = key;
        this.value = value;
        this.level = i;
        this.keyName = key.text();
    }

    @Override
    public final boolean isFlowStyle() {
        // A pair is always written in block style, never in flow style.
        return false;
    }

    @Override
    public final void setKey(YamlKey key) {
        this.key = key;
    }

    @Override
    public final YamlNodeResult resolve(YamlNode yamlNode) {
        return YamlFactory.resolve(this, yamlNode);
    }

    @Override
    public final int getLevel() {
        return this.level;
    }

    @Override
    public final String getKeyName() {
        return this.keyName;
    }

    @Override
    public final YamlKey getKey() {
        return this.key;
    }

    @Override
    public final YamlValue getValue() {
        return this.value;
    }

    @Override
    public final void write(YamlWriter yamlWriter, YamlConfig yamlConfig) {
        getKey().writeTo(yamlWriter);
        // Key and value are joined with " = ", not a YAML colon.
        yamlWriter.append(" = ");
        getValue().writeTo(yamlWriter, yamlConfig);
    }
}
