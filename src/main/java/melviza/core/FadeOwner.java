package melviza.core;

import android.animation.Animator;
import android.widget.TextView;

/** Owns a caption swap: the caption shown, the running animator and the title view. */
public final class FadeOwner {
    /**
     * Fields start at 0 and null until the owner sets them.
     */
    public int shownCaption;

    public Animator animator;

    public TextView titleView;
}
