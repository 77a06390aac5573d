/*
 * Final subclass of EmptyBase that adds no members of its own.
 */
package melviza.core;

public final class EmptyHolder2 extends EmptyBase {
}
