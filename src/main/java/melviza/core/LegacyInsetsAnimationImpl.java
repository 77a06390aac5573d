/*
 * Keeps the type mask, interpolator and duration of an insets animation in final fields, for
 * versions before API 30, where the platform WindowInsetsAnimation that ApiHelper builds does not
 * exist.
 */
package melviza.core;

import android.view.animation.Interpolator;

/** An insets animation kept by the app before API 30. */
public final class LegacyInsetsAnimationImpl extends InsetsAnimationImpl {
    public final int typeMask;

    public final Interpolator interpolator;

    public final long durationMillis;

    public LegacyInsetsAnimationImpl(int typeMask, Interpolator interpolator, long durationMillis) {
        this.typeMask = typeMask;
        this.interpolator = interpolator;
        this.durationMillis = durationMillis;
    }
}
