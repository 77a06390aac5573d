package melviza.core;

/** Holds the channel a handler works on. */
public final class ChannelHolder {
    /**
     * Null until the channel is set.
     */
    public Object channel;
}
