/*
 * Copies an array's elements, in array order, into a new resizable ArrayList.
 */
package melviza.core;

import java.util.ArrayList;
import java.util.Arrays;

/** Lists made from arrays. */
public final class ListUtil {

    public static ArrayList toArrayList(Object[] items) {
        return new ArrayList(Arrays.asList(items));
    }
}
