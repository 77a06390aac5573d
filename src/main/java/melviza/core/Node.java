/*
 * Holds one parsed TOML element with the line it came from, its text and its kind; children keep
 * the order in which appendChild adds them.
 */
package melviza.core;

import java.util.ArrayList;

/** A parsed TOML node: its line, text and children. */
public class Node {
    public final int line;

    public final String content;

    public final ValueKind kind;

    public final ArrayList children = new ArrayList();

    public Node(int line, String content, ValueKind kind) {
        this.line = line;
        this.content = content;
        this.kind = kind;
    }

    public final void appendChild(Node child) {
        this.children.add(child);
    }
}
