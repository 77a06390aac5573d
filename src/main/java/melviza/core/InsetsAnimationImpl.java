package melviza.core;

/** An insets animation. */
public abstract class InsetsAnimationImpl {
}
