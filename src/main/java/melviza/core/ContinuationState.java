/*
 * Resumable frame for a suspending call on SuspendTarget, holding saved locals and a state label.
 * On resume it stores the result, sets the label's high bit and calls the target again with itself
 * as the continuation.
 */
package melviza.core;

public final class ContinuationState extends BaseContinuation {

    public SuspendTarget savedTarget;

    public SuspendState savedState;

    public boolean savedFlag;

    public Object result;

    public int label;

    public final SuspendTarget target;


    public ContinuationState(SuspendTarget suspendTarget, BaseContinuation baseContinuation) {
        super(baseContinuation);
        this.target = suspendTarget;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // high bit marks the call as resumed
        this.label |= Integer.MIN_VALUE;
        return this.target.invoke(null, this);
    }
}
