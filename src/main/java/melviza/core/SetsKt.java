/*
 * Builds a set from varargs, with a form chosen by the element count.
 */
package melviza.core;

import kotlin.collections.EmptySet;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetsKt extends SetBase {
    public static Set setOf(Object... elements) {
        int i = elements.length;
        if (i == 0) {
            // Zero or one element returns the empty set or a singleton instead of a fresh
            // LinkedHashSet.
            return EmptySet.INSTANCE;
        }
        if (i == 1) {
            Set singleton = Collections.singleton(elements[0]);
            return singleton;
        }
        // Two or more elements keep first-insertion order and drop duplicates, so setOf(a, b, a)
        // yields {a, b}.
        LinkedHashSet linkedHashSet = new LinkedHashSet(Capacity.forSize(elements.length));
        int length = elements.length;
        for (int i2 = 0; i2 < length; i2++) {
            linkedHashSet.add(elements[i2]);
        }
        return linkedHashSet;
    }
}
