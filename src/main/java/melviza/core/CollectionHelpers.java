package melviza.core;

import java.util.Collection;

/** The size of a collection, or the default for any other iterable. */
public final class CollectionHelpers {
    public static int sizeOrDefault(Iterable items, int defaultSize) {
        // Other iterables are not walked; defaultSize is returned as is.
        return items instanceof Collection ? ((Collection) items).size() : defaultSize;
    }
}
