package melviza.core;

/** A registry of entries. */
public interface EntryRegistry {
}
