package melviza.core;

/** A mutable int position, shared with the code that advances it. */
public final class ParseCursor {
    public int element;

    /**
     * Both fields start at 0; nothing here checks element against end.
     */
    public int end;
}
