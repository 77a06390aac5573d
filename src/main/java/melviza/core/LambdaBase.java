package melviza.core;

/** A function object of a fixed arity. */
public abstract class LambdaBase implements Arity {
    public final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        // Fixed at construction, so it is the same for every call.
        return this.arity;
    }
}
