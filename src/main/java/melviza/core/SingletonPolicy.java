/*
 * Single-instance type whose private constructor leaves INSTANCE as its only object.
 */
package melviza.core;

public final class SingletonPolicy extends APIBase {

    public static final SingletonPolicy INSTANCE = new SingletonPolicy();

    private SingletonPolicy() {
    }
}
