/*
 * Named log level with two shared constants, NONE and FULL; toString returns the name.
 */
package melviza.core;

public final class LogLevel {

    static {
        new LogLevelCompanion(0);
    }

    public static final LogLevel NONE = new LogLevel("NONE");

    public static final LogLevel FULL = new LogLevel("FULL");

    public final String name;

    public LogLevel(String str) {
        this.name = str;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
