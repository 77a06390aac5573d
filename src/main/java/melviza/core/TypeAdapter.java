package melviza.core;

/** Converts values of a registered type. */
public interface TypeAdapter {
}
