package melviza.core;

/** Describes the shape of a serialized value. */
public interface SerialDescriptor {
}
