package melviza.core;

/** Writes a message's fields. */
public interface ReadOptions {
    void writeTo(MessageValue message, CodedWriter writer);
}
