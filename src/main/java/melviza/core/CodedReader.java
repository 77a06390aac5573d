package melviza.core;

/** Reads encoded messages. */
public interface CodedReader {
}
