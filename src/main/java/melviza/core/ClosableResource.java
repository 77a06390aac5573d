package melviza.core;

/** Maps a value with a key. */
public interface ClosableResource {
    Object mapValue(Object key, Object value);
}
