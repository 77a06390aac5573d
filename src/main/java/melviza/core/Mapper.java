/*
 * Declares a single function that maps one object to another.
 */
package melviza.core;

public interface Mapper {
    Object apply(Object p0);
}
