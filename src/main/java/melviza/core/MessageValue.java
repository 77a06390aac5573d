package melviza.core;

/** A message value. */
public interface MessageValue {
}
