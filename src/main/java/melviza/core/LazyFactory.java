/*
 * Builds a Lazy holder whose kind is chosen by the thread-safety mode's ordinal. Ordinal 0 gives a
 * synchronized lazy, 1 a publication lazy and 2 an unsafe lazy.
 */
package melviza.core;

import kotlin.NoWhenBranchMatchedException;

public class LazyFactory {

    public static Lazy lazy(LazyThreadSafetyMode lazyThreadSafetyMode, Initializer initializer) {
        switch (lazyThreadSafetyMode.ordinal()) {
            case 0:
                return new SynchronizedLazyImpl(initializer);
            case 1:
                PublicationLazyImpl publicationLazy = new PublicationLazyImpl();
                publicationLazy.initializer = initializer;
                // Both non-synchronized kinds start out holding the Uninitialized marker, with the
                // initializer attached.
                publicationLazy.value = Uninitialized.value;
                return publicationLazy;
            case 2:
                UnsafeLazyImpl unsafeLazy = new UnsafeLazyImpl();
                unsafeLazy.initializer = initializer;
                unsafeLazy.value = Uninitialized.value;
                return unsafeLazy;
            default:
                // Any ordinal above 2 throws.
                throw new NoWhenBranchMatchedException();
        }
    }

    public static SynchronizedLazyImpl lazySynchronized(Initializer initializer) {
        return new SynchronizedLazyImpl(initializer);
    }
}
