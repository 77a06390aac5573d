package melviza.core;

import androidx.fragment.app.p;

/** A page of fragments, with its manager and tag. */
public abstract class FragmentPageBase {
    public final p manager;

    public final String tag;

    /**
     * Both values are kept as given, with no null check.
     */
    public FragmentPageBase(p manager, String tag) {
        this.manager = manager;
        this.tag = tag;
    }
}
