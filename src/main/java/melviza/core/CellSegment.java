package melviza.core;

/** A segment of channel cells, numbered by id. */
public abstract class CellSegment {
    public long id;

    public abstract void onSlotCleaned();

    public abstract void releasePrevious();
}
