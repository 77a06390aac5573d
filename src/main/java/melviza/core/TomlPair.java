/*
 * Represents one TOML key = value entry as a tree node. The constructor stores the key, the value
 * and the key's text name. write emits the key, then " = ", then the value rendered with the given
 * config. Resolution is delegated to TomlFactory with this node and its parent.
 */
package melviza.core;

import java.util.List;

public final class TomlPair extends TomlNode implements TomlEntry {
    public TomlKey key;

    public final String keyName;

    public final int level;

    public final TomlValue value;

    public TomlPair(TomlKey key, TomlValue value, int line, List children, String comment) {
        super(line, comment, children);
        this.key = key;
        this.value = value;
        // The same line number passed to the superclass is also stored as the level that getLevel
        // returns.
        this.level = line;
        // key must be non-null, because its text is read here at construction.
        this.keyName = key.text();
    }

    @Override
    public final boolean isFlowStyle() {
        // Entries of this type are always reported as block style, never flow style.
        return false;
    }

    @Override
    public final void setKey(TomlKey key) {
        this.key = key;
    }

    @Override
    public final TomlNodeResult resolve(TomlNode parent) {
        return TomlFactory.resolve(this, parent);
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
    public final TomlKey getKey() {
        return this.key;
    }

    @Override
    public final TomlValue getValue() {
        return this.value;
    }

    @Override
    public final void write(TomlWriter writer, TomlConfig config) {
        getKey().writeTo(writer);
        writer.append(" = ");
        getValue().writeTo(writer, config);
    }
}
