/*
 * An immutable two-value tuple with null-safe equality on both values, an XOR hash and the text
 * form Pair{first second}.
 */
package melviza.core;

import java.util.Objects;

public final class Pair {

    public final Object first;

    public final Object second;

    public Pair(Object obj, Object obj2) {
        this.first = obj;
        this.second = obj2;
    }

    public final boolean equals(Object object) {
        if (!(object instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) object;
        return Objects.equals(pair.first, this.first) && Objects.equals(pair.second, this.second);
    }

    public final int hashCode() {
        Object obj = this.first;
        int firstHash = obj == null ? 0 : obj.hashCode();
        Object obj2 = this.second;
        // With XOR, Pair(a, b) and Pair(b, a) hash alike and Pair(a, a) hashes to 0; equals still
        // tells them apart.
        return firstHash ^ (obj2 != null ? obj2.hashCode() : 0);
    }

    public final String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
