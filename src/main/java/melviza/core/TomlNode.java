package melviza.core;

import java.util.List;

/** A node of a written tree, at a line, with its comment and children. */
public abstract class TomlNode {
    public final int line;

    public final String comment;

    public final List children;

    public TomlNode(int line, String comment, List children) {
        this.line = line;
        this.comment = comment;
        this.children = children;
    }

    public abstract boolean isFlowStyle();

    public abstract int getLevel();

    public abstract void write(TomlWriter writer, TomlConfig config);
}
