package melviza.core;

import java.util.Collections;
import java.util.List;

/** A list of one element. */
public final class ListHelpers {
    public static List listOf(Object element) {
        // An immutable one-element list: set, add and remove all throw.
        return Collections.singletonList(element);
    }
}
