package melviza.core;

/** Writes field tags to its coded writer. */
public abstract class MessageWriter {
    /**
     * Null until assigned.
     */
    public CodedWriter writer;

    public abstract void writeTag(int fieldNumber, int wireType);
}
