/*
 * Reports a failure cause, closes the channel kept in the holder, then drains it. It repeats
 * single receive attempts and passes each element it gets, with the cause, to onUndelivered.
 * Results that are FailedResult instances are discarded instead of passed on. The drain stops at
 * the first attempt that yields no element.
 */
package melviza.core;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public final class ChannelUndeliveredHandler extends FunctionImpl implements ValueFunction {
    public final FailureListener failureListener;
    public final ChannelHolder channelHolder;
    public final ValueBiFunction onUndelivered;

    public ChannelUndeliveredHandler(FailureListener failureListener, ChannelHolder channelHolder, ValueBiFunction onUndelivered) {
        super(1);
        this.failureListener = failureListener;
        this.channelHolder = channelHolder;
        this.onUndelivered = onUndelivered;
    }

    // Closes the channel, then hands every element still in it to onUndelivered.
    @Override
    public final Object apply(Object o) {
        // The argument must be a Throwable; anything else fails with ClassCastException.
        Throwable cause = (Throwable) o;
        // The listener sees the cause before the channel is closed and drained.
        this.failureListener.onFailure(cause);
        ElementChannel channel = (ElementChannel) this.channelHolder.channel;
        // Closing comes before the drain loop, so every attempt below works on a channel that
        // already carries the cause.
        channel.closeInternal(cause, false);
        UnitValue delivered;
        // Each pass makes one receive attempt; delivered stays null unless an element reached
        // onUndelivered, which ends the loop.
        do {
            channel.getClass();
            AtomicLongFieldUpdater receivers = ElementChannel.RECEIVERS;
            long receiverCount = receivers.get(channel);
            AtomicLongFieldUpdater sendersAndStatus = ElementChannel.SENDERS_AND_STATUS;
            long senderState = sendersAndStatus.get(channel);
            boolean closed = channel.isClosed(senderState, true);
            delivered = null;
            Object element;
            tryReceive: {
                if (closed) {
                    ReceiveResultFactory factory = ReceiveResult.FACTORY;
                    Throwable exception = channel.receiveException();
                    factory.getClass();
                    element = ReceiveResultFactory.closed(exception);
                } else if (receiverCount < (senderState & 0xfffffffffffffffL)) {
                    Marker marker = ChannelConstants.RECEIVE_MARKER;
                    CellSegment segment = (CellSegment) ElementChannel.RECEIVE_SEGMENT.get(channel);
                    while (!channel.isClosed(sendersAndStatus.get(channel), true)) {
                        // Atomically claims the next receive index, so concurrent receivers never
                        // take the same cell.
                        long index = receivers.getAndIncrement(channel);
                        long segmentSize = ChannelConstants.SEGMENT_SIZE;
                        // If the segment size were 32, index 70 would map to segment 2, cell 6.
                        long segmentId = index / segmentSize;
                        int cell = (int) (index % segmentSize);
                        if (segment.id != segmentId) {
                            CellSegment found = channel.findReceiveSegment(segmentId, segment);
                            // With no segment found, the loop re-checks the closed state and
                            // claims a new index.
                            if (found == null) {
                                continue;
                            }
                            segment = found;
                        }
                        element = channel.updateCellReceive(segment, cell, index, marker);
                        // A suspended cell attaches the marker when it is a waiter, waits for
                        // buffer expansion, cleans the slot and reports FAILED, which ends the
                        // drain.
                        if (element == ChannelConstants.SUSPENDED) {
                            ReceiveWaiter waiter;
                            if ((Object) marker instanceof ReceiveWaiter) {
                                waiter = (ReceiveWaiter) (Object) marker;
                            } else {
                                waiter = null;
                            }
                            if (waiter != null) {
                                waiter.attach(segment, cell);
                            }
                            channel.waitExpandBuffer(index);
                            segment.onSlotCleaned();
                            ReceiveResult.FACTORY.getClass();
                            element = ReceiveResult.FAILED;
                            break tryReceive;
                        }
                        // A failed cell is skipped; the previous segment is released only when the
                        // index is below the current sender count.
                        if (element == ChannelConstants.CELL_FAILED) {
                            if (index < channel.sendersCount()) {
                                segment.releasePrevious();
                            }
                            continue;
                        }
                        // The no-waiter suspension is treated as impossible on this path.
                        if (element == ChannelConstants.SUSPENDED_NO_WAITER) {
                            throw new IllegalStateException("unexpected");
                        }
                        // Any other outcome is the cell's element, returned as the receive result.
                        segment.releasePrevious();
                        ReceiveResult.FACTORY.getClass();
                        break tryReceive;
                    }
                    // Reached when the channel becomes closed while claiming cells.
                    ReceiveResultFactory factory = ReceiveResult.FACTORY;
                    Throwable exception = channel.receiveException();
                    factory.getClass();
                    element = ReceiveResultFactory.closed(exception);
                } else {
                    ReceiveResult.FACTORY.getClass();
                    element = ReceiveResult.FAILED;
                }
            }
            ReceiveResultFactory factory = ReceiveResult.FACTORY;
            // Failed results become null so they are not passed to onUndelivered.
            if (element instanceof FailedResult) {
                element = null;
            }
            if (element != null) {
                this.onUndelivered.invoke(element, cause);
                delivered = UnitValue.INSTANCE;
            }
        } while (delivered != null);
        return UnitValue.INSTANCE;
    }
}
