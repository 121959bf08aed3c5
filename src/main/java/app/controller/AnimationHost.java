/*
 * Picks, builds and drives one indicator animator at a time from the renderer state, and every
 * frame goes to the listener given at construction. animate and progress both end whatever is
 * running, then ask prepare for an animator set up with the current positions, radius, colours and
 * stroke. The worm and fill animators are made on first use and reused afterwards.
 */
package app.controller;

import androidx.annotation.NonNull;

import app.animation.BaseAnimator;
import app.animation.FillAnimator;
import app.animation.WormAnimator;
import app.common.IntValueHolder;
import canvasstate.RendererState;

/**
 * Runs the indicator's animation for the state's animation type, from the dot being left
 * (last selected position) to the dot being selected (selecting position). NONE has no animation.
 */
public class AnimationHost {

    /**
     * Receives every frame of an animation.
     */
    public interface AnimationListener {
        void onStateUpdated(@NonNull IntValueHolder value);
    }

    private final RendererState state;
    private final AnimationListener listener;
    private WormAnimator wormAnimator;
    private FillAnimator fillAnimator;
    /**
     * Only animate records the animator here, and end clears it.
     */
    private BaseAnimator running;

    public AnimationHost(@NonNull RendererState state, @NonNull AnimationListener listener) {
        this.state = state;
        this.listener = listener;
    }

    public void animate() {
        // Ending first sends the old animation's last frame, so the new one starts from a finished
        // state rather than a half-drawn one.
        end();
        running = prepare();
        if (running != null) {
            running.start();
        }
    }

    /**
     * Shows the change at progress 0 to 1 without playing it, e.g. while the pages are dragged.
     */
    public void progress(float progress) {
        end();
        BaseAnimator animator = prepare();
        if (animator != null) {
            animator.setProgress(progress);
        }
    }

    public void end() {
        if (running != null) {
            running.end();
            running = null;
        }
    }

    private BaseAnimator prepare() {
        int from = state.getCoordinateX(state.getLastSelectedPosition());
        int to = state.getCoordinateX(state.getSelectingPosition());
        switch (state.getAnimationType()) {
            case WORM:
                if (wormAnimator == null) {
                    wormAnimator = new WormAnimator(listener).withWormDuration(BaseAnimator.DEFAULT_DURATION);
                }
                // The direction is right only when the new dot's x is greater; equal x counts as
                // left.
                return wormAnimator.worm(from, to, state.getRadius(), to > from);
            case FILL:
                if (fillAnimator == null) {
                    fillAnimator = new FillAnimator(listener);
                }
                return fillAnimator.fill(state.getSelectedColor(), state.getUnselectedColor(), state.getRadius(), state.getStroke());
            default:
                return null;
        }
    }
}
