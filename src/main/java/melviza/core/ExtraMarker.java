package melviza.core;

/** A marker type. */
public interface ExtraMarker {
}
