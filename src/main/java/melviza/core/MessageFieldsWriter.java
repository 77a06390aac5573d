package melviza.core;

/** Writes a message's fields. */
public interface MessageFieldsWriter {
    void writeTo(MessageValue message, CodedWriter writer);
}
