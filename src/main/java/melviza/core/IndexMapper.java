package melviza.core;

/** Maps an index for a key; null when there is none. */
public interface IndexMapper {
    /**
     * The index is passed unchanged; any offset is the caller's to apply.
     */
    Object map(Object key, int index);
}
