/*
 * Wraps a CallOptions delegate so that it carries a context given at construction. getContext
 * returns that context, and resumeWith passes the result unchanged to the delegate. getCallerFrame
 * exposes the delegate as a frame only when it is one.
 */
package melviza.core;

public final class ContinuationWrapper implements CallOptions, CoroutineFrame {
    public final CallOptions delegate;

    public final ContinuationContext callerContext;

    public ContinuationWrapper(CallOptions callOptions, ContinuationContext coroutineContext) {
        this.delegate = callOptions;
        this.callerContext = coroutineContext;
    }

    @Override
    public final CoroutineFrame getCallerFrame() {
        CallOptions continuation = this.delegate;
        if (continuation instanceof CoroutineFrame) {
            return (CoroutineFrame) continuation;
        }
        // The delegate is not a CoroutineFrame, so there is no caller frame to report.
        return null;
    }

    @Override
    public final ContinuationContext getContext() {
        return this.callerContext;
    }

    @Override
    public final void resumeWith(Object obj) {
        this.delegate.resumeWith(obj);
    }
}
