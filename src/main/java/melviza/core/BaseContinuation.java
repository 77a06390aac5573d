package melviza.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** The state machine of a suspended call, resumed through invokeSuspend. */
public abstract class BaseContinuation extends ContinuationImpl {
    /**
     * completion receives this call's result once it finishes.
     */
    public BaseContinuation(Continuation completion) {
        super(completion);
    }
}
