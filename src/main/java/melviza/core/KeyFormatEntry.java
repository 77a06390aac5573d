package melviza.core;

/** A named key template: the key format and its output prefix type. */
public final class KeyFormatEntry {
    public final ProtoMessage format;

    /**
     * Kept as given; no range is checked here.
     */
    public final int outputPrefixType;

    public KeyFormatEntry(ProtoMessage format, int outputPrefixType) {
        this.format = format;
        this.outputPrefixType = outputPrefixType;
    }
}
