package melviza.core;

/** Computes the value once under a lock; later reads take no lock. */
public final class SynchronizedLazyImpl implements Lazy {
    public Initializer initializer;

    public volatile Object value = Uninitialized.value;

    public SynchronizedLazyImpl(Initializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public final Object getValue() {
        Object v = this.value;
        if (v != Uninitialized.value) {
            return v;
        }
        synchronized (this) {
            if (this.value == Uninitialized.value) {
                this.value = this.initializer.invoke();
                // The initializer is dropped once used, so what it holds can be freed.
                this.initializer = null;
            }
            return this.value;
        }
    }
}
