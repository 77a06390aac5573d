package melviza.core;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** Threads racing on first use may each compute the value; the first one stored is kept by all. */
public final class PublicationLazyImpl implements Lazy {
    /**
     * The updater works on the field named "value", so that field must keep its name and stay
     * volatile.
     */
    public static final AtomicReferenceFieldUpdater VALUE = AtomicReferenceFieldUpdater.newUpdater(PublicationLazyImpl.class, Object.class, "value");

    public volatile Initializer initializer;

    public volatile Object value;

    @Override
    public final Object getValue() {
        Object v = this.value;
        if (v != Uninitialized.value) {
            return v;
        }
        Initializer init = this.initializer;
        // A null initializer means another thread has already stored the value.
        if (init != null) {
            Object computed = init.invoke();
            // Only the first compareAndSet from the sentinel wins. A losing thread drops its own
            // result and returns the stored value.
            if (VALUE.compareAndSet(this, Uninitialized.value, computed)) {
                // Cleared after the store, so the initializer can be collected and later callers
                // skip it.
                this.initializer = null;
                return computed;
            }
        }
        return this.value;
    }
}
