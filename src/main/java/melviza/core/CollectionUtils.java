package melviza.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Collection helpers: sorted copies, joined text, list copies. */
public final class CollectionUtils {

    /**
     * Sorts a copy in natural order and leaves the input unchanged. A null element throws.
     */
    public static <T extends Comparable<? super T>> List<T> sorted(Iterable<T> items) {
        List<T> list = toList(items);
        Collections.sort(list);
        return list;
    }

    /** Bit 0 of mask means the separator is left at its default ", "; null prefix/postfix are empty. */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Object transform, int mask) {
        // A null separator also gives ", ".
        CharSequence sep = (mask & 1) != 0 || separator == null ? ", " : separator;
        StringBuilder sb = new StringBuilder(prefix != null ? prefix : "");
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            // Elements are appended as StringBuilder renders them, and null as "null".
            sb.append(it.next());
            if (it.hasNext()) sb.append(sep);
        }
        if (postfix != null) sb.append(postfix);
        return sb.toString();
    }

    public static <T> List<T> toList(Iterable<T> items) {
        ArrayList<T> list = new ArrayList<T>();
        // Always a new ArrayList, so the caller may change it freely.
        for (T item : items) list.add(item);
        return list;
    }
}
