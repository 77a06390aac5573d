package melviza.core;

/** How a Lazy guards its first computation; LazyFactory picks the implementation by ordinal. */
public enum LazyThreadSafetyMode {
    /**
     * Reordering these constants changes which implementation LazyFactory picks, since it goes by
     * ordinal.
     */
    SYNCHRONIZED, PUBLICATION, NONE
}
