/*
 * Collects shorts in a growable array, with size counting the used slots; build copies the first
 * size entries into a ShortArrayValue.
 */
package melviza.core;

import java.util.Arrays;

public final class ShortArrayBuilder extends PrimitiveArrayBuilder {
    public short[] data;
    public int size;

    @Override
    public final Object build() {
        short[] ss = Arrays.copyOf(this.data, this.size);
        return new ShortArrayValue(ss);
    }

    @Override
    public final void ensureCapacity(int i) {
        short[] current = this.data;
        if (current.length < i) {
            // The array grows to at least double; for example, capacity 8 asked for 5 stays 8,
            // asked for 12 becomes 16, and asked for 20 becomes 20.
            int length = current.length * 2;
            if (i < length) {
                i = length;
            }
            short[] ss = Arrays.copyOf(current, i);
            this.data = ss;
        }
    }

    @Override
    public final int size() {
        return this.size;
    }
}
