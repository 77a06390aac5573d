package melviza.core;

/** Maps indexes, counted from base. */
public final class IndexOffset {
    /**
     * Null until assigned, and base is 0 until assigned; nothing here sets either.
     */
    public IndexMapper mapper;

    public int base;
}
