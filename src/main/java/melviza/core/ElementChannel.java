/*
 * Holds the shared counters of a channel whose cells live in linked segments: the receiver count,
 * the senders count with close status, and the current receive segment. These are volatile fields
 * changed through atomic field updaters. Subclasses supply closing, segment lookup and cell
 * updates.
 */
package melviza.core;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A channel whose cells live in linked segments. sendersAndStatus keeps the senders count in its
 * low 60 bits and the close status above them.
 */
public abstract class ElementChannel {
    /**
     * The updaters find their fields by name at class load, so renaming a field makes that fail.
     */
    public static final AtomicLongFieldUpdater RECEIVERS = AtomicLongFieldUpdater.newUpdater(ElementChannel.class, "receivers");

    public static final AtomicLongFieldUpdater SENDERS_AND_STATUS = AtomicLongFieldUpdater.newUpdater(ElementChannel.class, "sendersAndStatus");

    public static final AtomicReferenceFieldUpdater RECEIVE_SEGMENT = AtomicReferenceFieldUpdater.newUpdater(ElementChannel.class, Object.class, "receiveSegment");

    public volatile long receivers;

    /**
     * The senders count is the value ANDed with (1L << 60) - 1; for example, 5 with no status bits
     * set means five senders and no close status.
     */
    public volatile long sendersAndStatus;

    public volatile Object receiveSegment;

    public abstract void closeInternal(Throwable cause, boolean cancel);

    public abstract boolean isClosed(long sendersAndStatus, boolean forReceive);

    public abstract Throwable receiveException();

    public abstract CellSegment findReceiveSegment(long id, CellSegment start);

    public abstract Object updateCellReceive(CellSegment segment, int cell, long index, Object waiter);

    public abstract void waitExpandBuffer(long index);

    public abstract long sendersCount();
}
