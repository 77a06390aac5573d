package melviza.core;

/** Globals of the media picker. */
public final class PickerGlobals {
    /**
     * A shared instance with no state of its own.
     */
    public static final PickerGlobals INSTANCE = new PickerGlobals();
}
