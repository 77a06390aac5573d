/*
 * Holds one shared DefaultsHolder and touches Sentinel when the class initializes.
 */
package melviza.core;

public abstract class Defaults2 {
    public static final DefaultsHolder instance = new DefaultsHolder();

    static {
        Sentinel sentinel = Sentinel.INSTANCE;
    }
}
