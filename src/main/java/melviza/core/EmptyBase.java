package melviza.core;

/** A base with no members. */
public class EmptyBase {
}
