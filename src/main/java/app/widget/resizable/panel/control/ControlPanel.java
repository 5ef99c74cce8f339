/*
 * Pairs a fade animator for the panel view with an expander for its content, and keeps expanded in
 * step with the content's visibility. The starting state is read from the views at construction;
 * after that, only the Expander methods change expanded, so a direct setVisibility on the content
 * leaves the flag behind.
 */
package app.widget.resizable.panel.control;

import android.view.View;

import app.widget.resizable.panel.control.animation.AlphaAnimator;

/**
 * A panel of controls: its view fades in and out, its content expands and collapses, and it has a
 * primary and a secondary button with their click listeners.
 */
public class ControlPanel {
    public final AlphaAnimator alphaAnimator;
    public final Expander expander;
    public boolean expanded;

    public View primaryButton;
    public View.OnClickListener primaryClickListener;
    public View secondaryButton;
    public View.OnClickListener secondaryClickListener;

    public ControlPanel(View panelView, View content) {
        this.alphaAnimator = new AlphaAnimator(panelView);
        this.expander = new Expander(content);
        // INVISIBLE and GONE both count as collapsed; only VISIBLE counts as expanded.
        this.expanded = content.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or hides the panel's content.
     */
    public final class Expander {
        public final View content;

        public Expander(View content) {
            this.content = content;
        }

        /**
         * This writes the outer panel's expanded flag, which is why Expander is an inner,
         * non-static class bound to one panel.
         */
        public void expand() {
            content.setVisibility(View.VISIBLE);
            expanded = true;
        }

        public void collapse() {
            // GONE rather than INVISIBLE, so the collapsed content takes no space in the layout.
            content.setVisibility(View.GONE);
            expanded = false;
        }
    }
}
