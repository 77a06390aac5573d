/*
 * Chooses how an insets animation is backed, based on platform level: on API 30 and above it wraps
 * a platform animation built by ApiHelper, and below that a legacy implementation takes the same
 * mask, interpolator and duration.
 */
package melviza.core;

import android.os.Build;
import android.view.animation.Interpolator;

public final class AnimatorBridge {
    public InsetsAnimationImpl impl;

    public AnimatorBridge(int typeMask, Interpolator interpolator, long durationMillis) {
        if (Build.VERSION.SDK_INT >= 30) {
            this.impl = new PlatformInsetsAnimationImpl(ApiHelper.createInsetsAnimation(typeMask, interpolator, durationMillis));
        } else {
            this.impl = new LegacyInsetsAnimationImpl(typeMask, interpolator, durationMillis);
        }
    }
}
