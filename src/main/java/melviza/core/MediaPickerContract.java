/*
 * Merges picker configuration and callbacks into one type, adding no members.
 */
package melviza.core;

public interface MediaPickerContract extends PickerConfig, PickerCallbacks {}
