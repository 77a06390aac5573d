/*
 * An empty final class with no members, usable only as a distinct type or instance.
 */
package melviza.core;

public final class Marker {
}
