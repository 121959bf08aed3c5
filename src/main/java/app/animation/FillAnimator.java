/*
 * Drives a 0 to 1 float animator whose update listener turns each interpolated fraction into the
 * colours, radii and stroke widths of two dots. fill must set the targets before the animation
 * plays. setProgress reuses the same animator and listener to jump to one frame.
 */
package app.animation;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;

import app.controller.AnimationHost.AnimationListener;
import app.model.SixIntHolder;

/**
 * Empties the dot being left while the dot being selected fills. Each frame's SixIntHolder holds:
 * first/second the colours, third/fourth the radii, fifth/sixth the stroke widths, of the dot
 * being left and of the dot being selected. A stroke as wide as the radius is a full dot.
 */
public class FillAnimator extends BaseAnimator<ValueAnimator> {

    /**
     * The same object is rewritten and passed to the listener on every frame, so a listener that
     * keeps it sees later frames overwrite it.
     */
    private final SixIntHolder value = new SixIntHolder();
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private int selectedColor, unselectedColor, radius, stroke;

    public FillAnimator(@NonNull AnimationListener listener) {
        super(listener);
    }

    @NonNull
    @Override
    public ValueAnimator createAnimator() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(DEFAULT_DURATION);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyStep((float) animation.getAnimatedValue());
            }
        });
        return valueAnimator;
    }

    public FillAnimator fill(int selectedColor, int unselectedColor, int radius, int stroke) {
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
        this.radius = radius;
        this.stroke = stroke;
        return this;
    }

    @Override
    public FillAnimator setProgress(float progress) {
        // Setting the play time makes the animator compute the interpolated fraction and call its
        // update listener, so the frame reaches the listener without the animation being started.
        animator.setCurrentPlayTime((long) (progress * duration));
        return this;
    }

    private void applyStep(float fraction) {
        value.setFirst((Integer) colorEvaluator.evaluate(fraction, selectedColor, unselectedColor));
        value.setSecond((Integer) colorEvaluator.evaluate(fraction, unselectedColor, selectedColor));
        value.setThird(radius);
        value.setFourth(radius);
        // Example: radius 10, stroke 2, fraction 0.5 gives round(10 - 4) = 6 for the dot being
        // left and round(2 + 4) = 6 for the dot being selected; at fraction 1 they are 2 and 10.
        value.setFifth(Math.round(radius + (stroke - radius) * fraction));
        value.setSixth(Math.round(stroke + (radius - stroke) * fraction));
        if (listener != null) {
            listener.onStateUpdated(value);
        }
    }
}
