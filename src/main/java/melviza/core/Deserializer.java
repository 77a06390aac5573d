/*
 * Reads a value from a Decoder and exposes the SerialDescriptor that describes it.
 */
package melviza.core;

public interface Deserializer {
    Object deserialize(Decoder decoder);
    SerialDescriptor getDescriptor();
}
