/*
 * Pools byte-array segments in buckets picked by hashing the thread id, each bucket an
 * AtomicReference holding a singly linked chain. recycle pushes a segment and take pops one. Both
 * claim a bucket by swapping in emptySegment and write the chain back when done, so a call that
 * finds the lock either skips pooling or allocates a new segment rather than waiting. The head's
 * limit stores the number of bytes pooled in its chain.
 */
package melviza.core;

import java.util.concurrent.atomic.AtomicReference;

public final class SegmentPool {
    public static final SegmentPool INSTANCE = new SegmentPool();
    public static final int maxPoolSize;
    // Placed in a bucket while it is in use, acting as a lock.
    public static final Segment emptySegment;
    public static final int hashBucketCount;
    public static final AtomicReference[] hashBuckets;

    static {
        int highestOneBit;
        maxPoolSize = 65536;
        emptySegment = new Segment(new byte[0], 0, 0, false);
        // The bucket count is the highest power of two not above 2 * cpus - 1; for example, 4 CPUs
        // give 7 and so 4 buckets, and a power of two lets the thread id be masked into range.
        highestOneBit = Integer.highestOneBit((Runtime.getRuntime().availableProcessors() * 2) - 1);
        hashBucketCount = highestOneBit;
        AtomicReference[] buckets = new AtomicReference[highestOneBit];
        for (int i = 0; i < highestOneBit; i++) {
            buckets[i] = new AtomicReference();
        }
        hashBuckets = buckets;
    }

    private SegmentPool() {
    }

    public static final void recycle(Segment segment) {
        // Only detached segments may be pooled, and shared segments are never pooled.
        if (segment.next != null || segment.prev != null) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (segment.shared) {
            return;
        }
        int id = (int) (Thread.currentThread().getId() & (hashBucketCount - 1L));
        AtomicReference bucket = hashBuckets[id];
        Segment lock = emptySegment;
        Segment first = (Segment) bucket.getAndSet(lock);
        if (first == lock) {
            return;
        }
        int total = first != null ? first.limit : 0;
        // A full bucket gets its chain back unchanged and the segment is dropped. For example,
        // with 7 segments pooled the head limit is 57344, so one more is accepted, raising it to
        // 65536, and the next is dropped.
        if (total >= maxPoolSize) {
            bucket.set(first);
        } else {
            segment.next = first;
            // While a segment is pooled, pos and limit are reused as bookkeeping.
            segment.pos = 0;
            segment.limit = total + 8192;
            bucket.set(segment);
        }
    }

    public static final Segment take() {
        int id = (int) (Thread.currentThread().getId() & (hashBucketCount - 1L));
        AtomicReference bucket = hashBuckets[id];
        Segment lock = emptySegment;
        Segment first = (Segment) bucket.getAndSet(lock);
        if (first == lock) {
            // The bucket is held by another call, so a new segment is allocated and the lock is
            // left for that holder to release.
            return new Segment();
        } else if (first == null) {
            // For an empty bucket, restoring null releases the lock.
            bucket.set(null);
            return new Segment();
        } else {
            // Pops the head. The next segment's limit already holds the remaining total, because
            // it was set when that segment was pushed.
            bucket.set(first.next);
            first.next = null;
            first.limit = 0;
            return first;
        }
    }
}
