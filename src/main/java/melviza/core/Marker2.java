/*
 * An empty interface with no methods, usable only as a type tag.
 */
package melviza.core;

public interface Marker2 {
}
