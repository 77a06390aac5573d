package melviza.core;

/** A key and the text of its value. */
public final class KeyValuePair {
    public final Object key;

    public final String value;

    /**
     * Neither value is checked for null; equality is identity because equals is not overridden.
     */
    public KeyValuePair(Object key, String value) {
        this.key = key;
        this.value = value;
    }
}
