package melviza.core;

/** Null checks of parameters declared non-null. */
public final class ArgChecks {

    public static void requireNotNullParam(Object value, String name) {
        // The message names the parameter, so the failing argument shows in the trace.
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
