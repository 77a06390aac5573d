// Stand-in for material's SwipeDismissBehavior, with only the obfuscated members a merged fragment
// (melviza.core.ObjectWrapper) uses; the real package lacks these names.
package com.google.android.material.behavior;

import android.view.View;

public class SwipeDismissBehavior<V extends View> {
    /** Swipe direction: 0 start to end, 1 end to start (as the fragment reads it). */
    public int d;

    /** Whether the view may be swiped away; this base allows every view, subclasses narrow it. */
    public boolean r(View view) {
        return true;
    }
}
