package melviza.core;

/** Writes encoded messages. */
public interface CodedWriter {
}
