package melviza.core;

/** Companion of LogLevel. */
public final class LogLevelCompanion {
    /**
     * The argument is ignored.
     */
    public LogLevelCompanion(int unused) {
    }
}
