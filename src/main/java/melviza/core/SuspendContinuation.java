/*
 * Holds continuation state for a suspending call in TomlStrings: the target, the last resumed
 * result and a state label.
 */
package melviza.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    public SuspendTarget target;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label marks this as a resumption before re-entering
        // runSuspending with this continuation.
        this.label |= Integer.MIN_VALUE;
        return TomlStrings.runSuspending(null, null, this);
    }

    public SuspendContinuation(Continuation continuation) {
        super(continuation);
    }
}
