package melviza.core;

/** Maps a value with a key. */
public interface ValueMapper {
    Object mapValue(Object key, Object value);
}
