/*
 * Sends a click to one of four actions on a ControlPanel, chosen by a kind fixed at construction:
 * toggle its alpha, expand or collapse it, or forward to its primary or secondary button listener.
 */
package unnamed;

import android.view.View;
import app.widget.resizable.panel.control.ControlPanel;
import app.widget.resizable.panel.control.animation.AlphaAnimator;

/**
 * Routes a click to one of several actions on the target panel, chosen by {@code kind}.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    /**
     * Each case casts this to ControlPanel, so any other type fails on click.
     */
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                AlphaAnimator animator = ((ControlPanel) target).alphaAnimator;
                // Fades toward the opposite of the current visibility: visible goes to 0, hidden
                // to 1.
                animator.animateTo(animator.visible ? 0.0F : 1.0F);
                return;
            }

            case 1: {
                // The expanded flag decides whether the expander collapses or expands.
                if (((ControlPanel) target).expanded) {
                    ((ControlPanel) target).expander.collapse();
                } else {
                    ((ControlPanel) target).expander.expand();
                }

                return;
            }

            case 2: {
                View.OnClickListener listener = ((ControlPanel) target).primaryClickListener;
                View button = ((ControlPanel) target).primaryButton;
                // Passes the panel's button, not the clicked view v, as the source.
                listener.onClick(button);
                return;
            }

            case 3: {
                View.OnClickListener listener = ((ControlPanel) target).secondaryClickListener;
                View button = ((ControlPanel) target).secondaryButton;
                listener.onClick(button);
                return;
            }

            default: {
                // Throwing null raises a NullPointerException for any kind outside 0 to 3.
                throw null;
            }
        }
    }
}
