package melviza.core;

/** Describes a message type. */
public interface Descriptor {
}
