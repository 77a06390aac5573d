/*
 * Turns arrays and argument lists into Lists, either as a view of the array or as a resizable
 * copy.
 */
package melviza.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes lists out of arrays and argument lists. */
public final class JoinFields {

    public static <T> List<T> listOf(T[] items) {
        // A fixed-size view backed by the array: writes show through to the array, and add or
        // remove throws.
        return Arrays.asList(items);
    }

    public static <T> List<T> toList(T[] items) {
        // A resizable copy that does not share storage with the array.
        return new ArrayList<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
