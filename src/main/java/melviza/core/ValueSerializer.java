package melviza.core;

/** Reads a value from a decoder; the descriptor describes its shape. */
public interface ValueSerializer {
    Object deserialize(ValueDecoder decoder);

    TypeDescriptor getDescriptor();
}
