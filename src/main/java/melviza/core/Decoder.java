package melviza.core;

/** Reads serialized values. */
public interface Decoder {
}
