package melviza.core;

/** A marker with no state. */
public final class EmptyMarker {
}
