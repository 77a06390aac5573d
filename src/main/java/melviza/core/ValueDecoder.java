package melviza.core;

/** Reads the elements of a structure. */
public interface ValueDecoder {
    ValueDecoder beginStructure(TypeDescriptor descriptor);

    /** The index of the next element, or -1 at the end of the structure. */
    int decodeElementIndex(TypeDescriptor descriptor);

    /** Ends the structure begun by beginStructure, consuming its closing token. */
    void endStructure(TypeDescriptor descriptor);
}
