/*
 * Static helpers that build an Android BackEvent and read its swipe edge, touch position and
 * progress back.
 */
package melviza.core;

import android.window.BackEvent;

public final class BackEventAccess {
    public static final BackEventAccess INSTANCE = new BackEventAccess();

    private BackEventAccess() {
    }

    public static BackEvent createBackEvent(int swipeEdge, float touchX, float touchY, float progress) {
        // The order differs from the BackEvent constructor: swipeEdge comes first here but last
        // there.
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }

    public static float getProgress(BackEvent backEvent) {
        return backEvent.getProgress();
    }

    public static int getSwipeEdge(BackEvent backEvent) {
        return backEvent.getSwipeEdge();
    }

    public static float getTouchX(BackEvent backEvent) {
        return backEvent.getTouchX();
    }

    public static float getTouchY(BackEvent backEvent) {
        return backEvent.getTouchY();
    }
}
