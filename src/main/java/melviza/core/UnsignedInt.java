package melviza.core;

public final class UnsignedInt implements Comparable {
    public static final IntSpec ZERO = new IntSpec(0);

    public final int value;

    public UnsignedInt(int value) {
        this.value = value;
    }

    public static UnsignedInt of(int value) {
        UnsignedInt unsignedInt = new UnsignedInt(value);
        return unsignedInt;
    }

    /**
     * Compares this unsigned int with the specified one for order. Returns zero if this and the specified unsigned
     * int are numerically equal, a negative number if this unsigned int is less than the specified one, or a positive
     * number if it's greater than the specified one.
     */
    @Override
    public int compareTo(Object other) {
        int otherValue = ((UnsignedInt) other).value;
        // Flipping the sign bit maps unsigned order onto signed order. For example, 0xFFFFFFFF
        // becomes 0x7FFFFFFF and sorts above 1, which becomes 0x80000001.
        return Integer.compare(this.value ^ 0x80000000, otherValue ^ 0x80000000);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UnsignedInt) {
            int otherValue = ((UnsignedInt) obj).value;
            // Equality on the raw bits agrees with compareTo and hashCode.
            if (this.value == otherValue) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.value);
    }

    @Override
    public String toString() {
        // Widening with a mask prints the unsigned value, so -1 prints as 4294967295.
        String text = String.valueOf((this.value & 0xFFFFFFFFL));
        return text;
    }
}
