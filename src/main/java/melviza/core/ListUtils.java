package melviza.core;

import java.util.List;

/** Joining and last-element helpers for lists. */
public final class ListUtils {
    /** Joins the items with the separator; prefix, postfix and transform may be null. The mask is unused. */
    public static String joinToString(List items, String separator, String prefix, String postfix, Mapper transform, int mask) {
        // A null prefix or postfix becomes empty.
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                // A null separator means a comma and a space: [a, b] gives "a, b".
                sb.append(separator == null ? ", " : separator);
            }
            // Appended through StringBuilder.append(Object), so a null item gives "null".
            sb.append(transform == null ? items.get(i) : transform.apply(items.get(i)));
        }
        return sb.append(postfix == null ? "" : postfix).toString();
    }

    /** Throws when the list is empty. */
    public static Object last(List items) {
        if (items.isEmpty()) {
            throw new java.util.NoSuchElementException("List is empty.");
        }
        return items.get(items.size() - 1);
    }
}
