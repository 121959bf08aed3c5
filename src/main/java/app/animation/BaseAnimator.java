/*
 * Base for the indicator animators. The constructor stores the listener and builds the animator at
 * once, and subclasses feed each frame's values to that listener. start and end skip a second
 * start and an end on an idle animator, and withDuration returns the same object so calls can be
 * chained.
 */
package app.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.controller.AnimationHost.AnimationListener;

/**
 * One indicator animation: it builds its animator and hands every frame's value to the listener.
 * It can be played, or shown at a given progress without playing.
 */
public abstract class BaseAnimator<T extends Animator> {
    public static final int DEFAULT_DURATION = 350;

    protected long duration = DEFAULT_DURATION;
    protected AnimationListener listener;
    protected T animator;

    public BaseAnimator(@Nullable AnimationListener listener) {
        this.listener = listener;
        // createAnimator runs inside this constructor, before the subclass's own field
        // initialisers, so it must not read subclass fields.
        this.animator = createAnimator();
    }

    @NonNull
    public abstract T createAnimator();

    /**
     * Shows the frame at progress 0 to 1 of the animation.
     */
    public abstract BaseAnimator setProgress(float progress);

    /**
     * A set keeps the durations of its children, so only a single animator takes the duration here.
     */
    public BaseAnimator withDuration(long duration) {
        this.duration = duration;
        if (animator instanceof ValueAnimator) {
            animator.setDuration(duration);
        }
        return this;
    }

    public void start() {
        // A running animator is not restarted from zero; the call then does nothing.
        if (animator != null && !animator.isRunning()) {
            animator.start();
        }
    }

    public void end() {
        if (animator != null && animator.isStarted()) {
            animator.end();
        }
    }
}
