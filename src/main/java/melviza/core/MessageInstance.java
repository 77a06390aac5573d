package melviza.core;

/** A message. */
public interface MessageInstance extends MessageType {
}
