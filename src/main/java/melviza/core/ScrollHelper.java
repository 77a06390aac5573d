/*
 * Picks a scroll callback by platform level: an ApiScroller over the NestedScrollView on SDK 35
 * and above, otherwise NoOpScrollListener(0).
 */
package melviza.core;

import android.os.Build;

import androidx.core.widget.NestedScrollView;

public final class ScrollHelper {

    public final ScrollCallback scroller;

    public ScrollHelper(NestedScrollView nestedScrollView) {
        if (Build.VERSION.SDK_INT >= 35) {
            this.scroller = new ApiScroller(nestedScrollView);
        } else {
            this.scroller = new NoOpScrollListener(0);
        }
    }
}
