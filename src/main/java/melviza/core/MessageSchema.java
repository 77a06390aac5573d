/*
 * Contract for per-schema message operations: merging, freezing, initialization checks, creation,
 * equality, hashing, sizing, encoding and decoding.
 */
package melviza.core;

import java.io.IOException;

/**
 * Interface for schema-specific operations on a message.
 */
public interface MessageSchema {

  void mergeFields(Object message, Object other);

  void makeImmutable(Object message);

  boolean isInitialized(Object message);

  MessageInstance newInstance();

  boolean equalMessages(MessageInstance first, MessageInstance second);

  int computeHashCode(Descriptor descriptor);

  int getSerializedSize(MessageInstance nonlazyMessage);

  /**
   * Only writing declares IOException; readFrom declares no checked exception.
   */
  void writeTo(Object message, CodedWriter writer, ExtensionRegistry extension) throws IOException;

  void readFrom(Object message, CodedReader reader);
}
