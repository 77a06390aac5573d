package melviza.core;

/** A receiver waiting in a channel cell. */
public interface ReceiveWaiter {
    /**
     * Receives the segment and the index of the cell it waits in.
     */
    void attach(CellSegment segment, int cell);
}
