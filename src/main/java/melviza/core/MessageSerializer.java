package melviza.core;

/** Serializes messages of one type. */
public interface MessageSerializer {
}
