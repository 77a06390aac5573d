/*
 * Abstract collector base. Its public constructor ignores the arity argument and runs the private
 * no-argument one.
 */
package melviza.core;

public abstract class FlowBase extends CollectorBase implements ValueCollector {
    public FlowBase(int arity) {
        this();
    }

    private FlowBase() {
    }
}
