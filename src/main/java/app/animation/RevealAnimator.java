package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;

import app.controller.AnimationHost.AnimationListener;
import app.model.IntPairHolder;

/**
 * Animates the two values of one IntPairHolder in two halves played one after the other. Each
 * frame is passed to the listener.
 */
public class RevealAnimator extends BaseAnimator<AnimatorSet> {

	private IntPairHolder state = new IntPairHolder();

	int centerX, centerY, radius, startValue, endValue;
	boolean reverse;

	public RevealAnimator(@NonNull AnimationListener listener) {
		super(listener);
	}

	@NonNull
	@Override
	public AnimatorSet createAnimator() {
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		return animatorSet;
	}

	/**
	 * With start true the signs flip: left/top become center+radius and right/bottom become
	 * center-radius.
	 */
	@NonNull
    Bounds createBounds(boolean start) {
		int startLeft, startTop, startRight, startBottom;
		if (start) {
			startLeft = centerX + radius;
			startTop = centerY + radius;
			startRight = centerX - radius;
			startBottom = centerY - radius;
		} else {
			startLeft = centerX - radius;
			startTop = centerY - radius;
			startRight = centerX + radius;
			startBottom = centerY + radius;
		}
		return new Bounds(startLeft, startTop, startRight, startBottom);
	}

	ValueAnimator createValueAnimator(int startValue, int endValue, long duration, final boolean start, final IntPairHolder state) {
		ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator.setDuration(duration);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyStep(state, animation, start);
			}
		});
		return valueAnimator;
	}

	public RevealAnimator withRevealDuration(long millis) {
		super.withDuration(millis);
		return this;
	}

	/**
	 * Duration is not compared. A duration set after reveal only applies once the geometry or the
	 * direction changes.
	 */
	boolean hasChanged(int centerX, int centerY, int radius, boolean reverse) {
		if (this.centerX != centerX) {
			return true;
		}
		if (this.centerY != centerY) {
			return true;
		}
		if (this.radius != radius) {
			return true;
		}
		if (this.reverse != reverse) {
			return true;
		}

		return false;
	}

	@Override
	public RevealAnimator setProgress(float progress) {
		if (animator == null) {
			return this;
		}
		// Elapsed time fills the children in order. Example: duration 400 gives two 200 ms halves;
		// progress 0.75 gives 300, so the first half gets 200 and the second gets 100.
		long time = (long) (progress * duration);
		for (Animator animator : ((AnimatorSet) animator).getChildAnimations()) {
			ValueAnimator child = (ValueAnimator) animator;
			long playTime = Math.min(time, child.getDuration());
			child.setCurrentPlayTime(playTime);
			time -= playTime;
		}

		return this;
	}

	/**
	 * The set is rebuilt only when a value differs. Example: center (100, 50), radius 20, forward:
	 * state starts at (80, 120), the first half runs 80 to 30, the second 120 to 70.
	 */
	public RevealAnimator reveal(int centerX, int centerY, int radius, boolean reverse) {
		if (hasChanged(centerX, centerY, radius, reverse)) {
			animator = createAnimator();

			this.centerX = centerX;
			this.centerY = centerY;
			this.radius = radius;
			this.reverse = reverse;
			startValue = centerX - radius;
			endValue = centerX + radius;
			state.setFirst(startValue);
			state.setSecond(endValue);

			Bounds bounds = createBounds(reverse);
			// Integer division: a duration of 301 gives two 150 ms halves.
			long halfDuration = duration / 2;
			ValueAnimator firstHalf = createValueAnimator(bounds.left, bounds.top, halfDuration, false, state);
			ValueAnimator secondHalf = createValueAnimator(bounds.right, bounds.bottom, halfDuration, true, state);
			animator.playSequentially(firstHalf, secondHalf);
		}

		return this;
	}

	private void applyStep(@NonNull IntPairHolder holder, @NonNull ValueAnimator animator, boolean start) {
		int value = (Integer) animator.getAnimatedValue();
		// Going forward, the first half writes first and the second half writes second. Reverse
		// swaps these targets.
		if (reverse ? start : !start) {
			holder.setFirst(value);
		} else {
			holder.setSecond(value);
		}
		if (listener != null) {
			listener.onStateUpdated(holder);
		}
	}

	class Bounds {
		final int left;
		final int top;
		final int right;
		final int bottom;

		Bounds(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

}
