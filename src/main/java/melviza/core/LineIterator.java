package melviza.core;

/** Reads lines from its cursor and counts them. */
public final class LineIterator {
    public Object cursor;

    public int lineNumber;

    public Object next() {
        // Counted before reading, so the count goes up even when next() throws.
        this.lineNumber++;
        return ((LineCursor) this.cursor).next();
    }
}
