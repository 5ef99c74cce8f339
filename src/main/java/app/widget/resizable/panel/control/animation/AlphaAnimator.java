/*
 * Starts a view's alpha animation and records whether the target is non-zero; visible changes when
 * the fade starts, not when it ends, and the initial value comes from the view's current alpha.
 */
package app.widget.resizable.panel.control.animation;

import android.view.View;

/**
 * Fades a view to a given alpha; visible tells whether the last fade was to a non-zero alpha.
 */
public class AlphaAnimator {
    public final View view;
    public boolean visible;

    public AlphaAnimator(View view) {
        this.view = view;
        this.visible = view.getAlpha() > 0.0F;
    }

    public void animateTo(float alpha) {
        visible = alpha > 0.0F;
        view.animate().alpha(alpha);
    }
}
