package melviza.core;

/** A protocol buffer message. */
public interface ProtoMessage {
}
