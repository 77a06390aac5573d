package melviza.core;

/** A function object of a fixed arity. */
public abstract class FunctionImpl extends LambdaBase {
    /**
     * The arity goes to LambdaBase, which reports it through getArity.
     */
    public FunctionImpl(int arity) {
        super(arity);
    }
}
