package melviza.core;

/** An entry of a completion's listener list. */
public final class ListenerNode {
}
