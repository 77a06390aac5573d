package melviza.core;

/** Reads the elements of a structure. */
public interface ValueDecoder {
    ValueDecoder beginStructure(TypeDescriptor descriptor);

    /** The index of the next element, or -1 at the end of the structure. */
    int decodeElementIndex(TypeDescriptor descriptor);
}
