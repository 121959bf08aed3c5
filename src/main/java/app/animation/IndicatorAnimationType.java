/*
 * AnimationHost switches on this value; NONE falls to its default branch and runs no animator.
 */
package app.animation;

/**
 * How the page indicator shows a change of page: NONE swaps the dots at once, WORM stretches the
 * selected dot to the new one (WormAnimator), FILL empties the old dot while the new one fills
 * (FillAnimator).
 */
public enum IndicatorAnimationType {
    NONE,
    WORM,
    FILL
}
