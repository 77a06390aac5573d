package melviza.core;

/** A connection that can be kept from taking new exchanges. */
public interface CodecConnection {
    /**
     * After this the connection takes no new exchanges. FixedLengthSource calls it on truncated
     * bodies.
     */
    void noNewExchanges();
}
