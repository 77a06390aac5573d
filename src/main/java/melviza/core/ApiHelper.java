/*
 * Builds a platform WindowInsetsAnimation from a type mask, interpolator and duration; this
 * constructor exists only from API 30.
 */
package melviza.core;

import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

/** Platform calls of API 30. */
public final class ApiHelper {
    public static WindowInsetsAnimation createInsetsAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }
}
