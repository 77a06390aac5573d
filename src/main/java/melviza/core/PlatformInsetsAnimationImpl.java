package melviza.core;

import android.view.WindowInsetsAnimation;

/** An insets animation of the platform (API 30). */
public final class PlatformInsetsAnimationImpl extends InsetsAnimationImpl {
    public final WindowInsetsAnimation animation;

    public PlatformInsetsAnimationImpl(WindowInsetsAnimation animation) {
        // Wraps the platform animation as given; the type needs API 30.
        this.animation = animation;
    }
}
