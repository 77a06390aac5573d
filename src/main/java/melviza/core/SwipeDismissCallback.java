package melviza.core;

import android.view.View;

/** Hides a view that was swiped away. */
public interface SwipeDismissCallback {
    boolean hideOnSwipe(View view);
}
