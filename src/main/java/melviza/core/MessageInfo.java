package melviza.core;

/** What is known of a message class. */
public interface MessageInfo {
}
