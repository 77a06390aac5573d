/*
 * Declares an empty abstract base type with no members of its own.
 */
package melviza.core;

public abstract class BaseMarker {
}
