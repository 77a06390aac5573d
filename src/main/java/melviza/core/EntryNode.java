package melviza.core;

/** A node of an entry table. */
public interface EntryNode {
}
