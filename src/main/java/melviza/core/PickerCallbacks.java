package melviza.core;

/** Callbacks of a picker. */
public interface PickerCallbacks {
}
