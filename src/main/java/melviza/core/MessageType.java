package melviza.core;

/** A message type. */
public interface MessageType {
}
