package melviza.core;

/** Owns an ObjectStack. */
public interface StackOwner {
}
