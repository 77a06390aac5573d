package melviza.core;

/** A table of an array of inline tables. */
public final class TableNode extends Node {
    public TableNode(int line, String content, ValueKind kind) {
        super(line, content, kind);
    }
}
