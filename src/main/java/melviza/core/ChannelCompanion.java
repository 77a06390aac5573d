package melviza.core;

/** Companion object of a channel class; holds nothing. */
public final class ChannelCompanion {
    public final int kind;

    public ChannelCompanion(int kind) {
        this.kind = kind;
    }
}
