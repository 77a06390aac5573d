package melviza.core;

/** Stands for an empty inline table at a line. */
public final class Position extends Node {
    public Position(int line) {
        super(line, "", ValueKind.DEFAULT);
    }
}
