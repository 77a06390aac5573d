package melviza.core;

/** Key-down state of a key listener. */
public final class KeyDownHelper {
}
