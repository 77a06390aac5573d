package melviza.core;

/** Stands for an empty inline table at a line. */
public final class EmptyTableNode extends Node {
    public EmptyTableNode(int line) {
        // Only the line is kept; the text is empty and the kind is DEFAULT.
        super(line, "", ValueKind.DEFAULT);
    }
}
