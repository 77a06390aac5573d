package melviza.core;

/** The state a picker is configured with. */
public interface PickerConfig {
}
