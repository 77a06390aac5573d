package melviza.core;

import java.util.List;

/** A list of values and the offset that maps their indexes. */
public final class ConfigHolder {
    public IndexOffset offset;

    /**
     * Both fields are null until set.
     */
    public List values;
}
