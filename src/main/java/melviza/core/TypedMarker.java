/*
 * Declares no members of its own; it only extends ExtraMarker.
 */
package melviza.core;

public interface TypedMarker extends ExtraMarker {}
