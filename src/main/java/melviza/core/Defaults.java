/*
 * Keeps one shared EmptyMarker, created when the class initializes, for callers to reuse.
 */
package melviza.core;

public abstract class Defaults {
    public static final EmptyMarker marker = new EmptyMarker();
}
