/*
 * Swaps one caption view for another during a fade animation. When the animation starts, the
 * incoming view is made visible at zero alpha. When it ends, the listener records captionToShow on
 * the shared owner, drops the owner's animator reference and hides the outgoing view. It then
 * resets the incoming view's translation and alpha.
 */
package melviza.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.TextView;

public final class AnimatorFadeListener extends AnimatorListenerAdapter {

    public final TextView incomingView;

    public final FadeOwner owner;

    public final TextView outgoingView;
    public final int captionToShow;
    public final int captionToHide;

    public AnimatorFadeListener(FadeOwner owner,  int captionToShow,  TextView outgoingView,  int captionToHide,  TextView incomingView) {
        this.owner = owner;
        this.captionToShow = captionToShow;
        this.outgoingView = outgoingView;
        this.captionToHide = captionToHide;
        this.incomingView = incomingView;
    }

    @Override
    public void onAnimationEnd( Animator animator) {
        int i = this.captionToShow;

        this.owner.shownCaption = i;
        // With the reference dropped, the owner has no running animator recorded.
        this.owner.animator = null;
        TextView textView = this.outgoingView;
        if (textView != null) {
            // INVISIBLE keeps the view's layout space; the title is cleared only when
            // captionToHide is 1.
            textView.setVisibility(View.INVISIBLE);
            if (this.captionToHide == 1 && this.owner.titleView != null) {
                TextView textView2 = this.owner.titleView;

                textView2.setText((CharSequence) null);
            }
        }
        TextView textView3 = this.incomingView;
        if (textView3 != null) {
            // Clears any offset or fade left by the animation, so the incoming view rests at its
            // normal place and is fully opaque.
            textView3.setTranslationY(0.0f);
            textView3.setAlpha(1.0f);
        }
    }

    @Override
    public void onAnimationStart( Animator animator) {
        TextView textView = this.incomingView;
        if (textView != null) {
            // Alpha starts at 0 so the fade-in begins transparent.
            textView.setVisibility(View.VISIBLE);
            textView.setAlpha(0.0f);
        }
    }
}
