package melviza.core;

/** No guard at all: for use from one thread only. */
public final class UnsafeLazyImpl implements Lazy {
    public Initializer initializer;

    public Object value;

    @Override
    public final Object getValue() {
        if (this.value == Uninitialized.value) {
            this.value = this.initializer.invoke();
            this.initializer = null;
        }
        return this.value;
    }
}
