/*
 * A singleton two-argument function that casts both arguments, so a wrong type throws
 * ClassCastException, and returns the first argument, a Subject, unchanged.
 */
package melviza.core;

public final class SelectFunction extends LambdaBase implements ElementHandler {

    public static final SelectFunction INSTANCE = new SelectFunction();

    public SelectFunction() {
        super(2);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Subject p0 = (Subject) obj;
        SelectContinuation p1 = (SelectContinuation) obj2;
        return p0;
    }
}
