/*
 * Invokable that can also report its argument count through getArity.
 */
package melviza.core;

public interface Arity extends Invokable {

    public int getArity();
}
