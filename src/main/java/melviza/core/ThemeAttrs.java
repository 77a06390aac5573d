/*
 * Non-instantiable holder for one fixed table of twelve int attribute values.
 */
package melviza.core;

public final class ThemeAttrs {
    public static final int[] attributes = {16842948, 16842987, 16842993, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969304, 2130969662, 2130969741, 2130969760};

    private ThemeAttrs() {
    }
}
