/*
 * Forwards scroll limit and scroll progress events, unchanged, to a ScrollFeedbackProvider made
 * for one view, which produces the platform's scroll feedback; that class exists only from API 35.
 */
package melviza.core;

import android.view.ScrollFeedbackProvider;
import android.view.View;

/** Hands scroll events to the platform's scroll feedback (API 35). */
public final class ApiScroller implements ScrollCallback {
    public final ScrollFeedbackProvider provider;

    public ApiScroller(View view) {
        // One provider is made per view at construction and serves every event after that.
        this.provider = ScrollFeedbackProvider.createProvider(view);
    }

    @Override
    public final void onScrollLimit(int inputDeviceId, int source, int axis, boolean isStart) {
        this.provider.onScrollLimit(inputDeviceId, source, axis, isStart);
    }

    @Override
    public final void onScrollProgress(int inputDeviceId, int source, int axis, int deltaInPixels) {
        this.provider.onScrollProgress(inputDeviceId, source, axis, deltaInPixels);
    }
}
