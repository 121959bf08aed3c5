/*
 * Builds an AnimatorSet of two int animators, one for each edge of a stretched dot, and rebuilds
 * it only when from x, to x, radius or direction change. worm must be called to set the geometry
 * and the children before start or setProgress. Each rebuild resets the shared IntPairHolder to
 * the old dot's edges, and each frame then overwrites one edge. setProgress splits the elapsed
 * time across the children in play order.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;

import app.controller.AnimationHost.AnimationListener;
import app.model.IntPairHolder;

/**
 * Stretches the selected dot to the new one in two halves played one after the other: first the
 * leading edge moves from the old dot to the new one, then the trailing edge follows. Each frame's
 * IntPairHolder holds the left and the right edge, and is passed to the listener.
 */
public class WormAnimator extends BaseAnimator<AnimatorSet> {

	/**
	 * One holder is reused for every frame and across rebuilds, and listeners always receive this
	 * same object.
	 */
	private IntPairHolder state = new IntPairHolder();

	/**
	 * The geometry last used to build the set, which hasChanged compares against; startValue and
	 * endValue keep the old dot's left and right edge.
	 */
	int fromX, toX, radius, startValue, endValue;
	boolean toRight;

	public WormAnimator(@NonNull AnimationListener listener) {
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
	 * Going right the leading edge is the right one (x + radius) and the trailing edge the left one
	 * (x - radius); going left the signs flip.
	 */
	@NonNull
    Bounds createBounds(boolean toRight) {
		int leadFrom, leadTo, trailFrom, trailTo;
		if (toRight) {
			leadFrom = fromX + radius;
			leadTo = toX + radius;
			trailFrom = fromX - radius;
			trailTo = toX - radius;
		} else {
			leadFrom = fromX - radius;
			leadTo = toX - radius;
			trailFrom = fromX + radius;
			trailTo = toX + radius;
		}
		return new Bounds(leadFrom, leadTo, trailFrom, trailTo);
	}

	ValueAnimator createValueAnimator(int startValue, int endValue, long duration, final boolean trailing, final IntPairHolder state) {
		// The values are ints, so an edge moves in whole pixels.
		ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator.setDuration(duration);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyStep(state, animation, trailing);
			}
		});
		return valueAnimator;
	}

	public WormAnimator withWormDuration(long millis) {
		super.withDuration(millis);
		return this;
	}

	/**
	 * Duration is not compared. A duration set after worm only applies once the geometry or the
	 * direction changes.
	 */
	boolean hasChanged(int fromX, int toX, int radius, boolean toRight) {
		if (this.fromX != fromX) {
			return true;
		}
		if (this.toX != toX) {
			return true;
		}
		if (this.radius != radius) {
			return true;
		}
		if (this.toRight != toRight) {
			return true;
		}

		return false;
	}

	@Override
	public WormAnimator setProgress(float progress) {
		if (animator == null) {
			return this;
		}
		// Elapsed time fills the children in order. Example: duration 400 gives two 200 ms halves;
		// progress 0.75 gives 300, so the first half gets 200 and the second gets 100.
		long time = (long) (progress * duration);
		for (Animator animation : animator.getChildAnimations()) {
			// The cast holds because worm adds only ValueAnimator children; before the first
			// rebuild the set is empty and the loop does nothing.
			ValueAnimator child = (ValueAnimator) animation;
			long playTime = Math.min(time, child.getDuration());
			child.setCurrentPlayTime(playTime);
			time -= playTime;
		}

		return this;
	}

	/**
	 * The set is rebuilt only when a value differs. Example: from x 100 to x 50, radius 20, going
	 * left: state starts at (80, 120), the first half runs 80 to 30, the second 120 to 70.
	 */
	public WormAnimator worm(int fromX, int toX, int radius, boolean toRight) {
		if (hasChanged(fromX, toX, radius, toRight)) {
			// A new set replaces the old one. AnimationHost ends any running animation before
			// calling this, because the old set would otherwise go on writing to the same holder.
			animator = createAnimator();

			this.fromX = fromX;
			this.toX = toX;
			this.radius = radius;
			this.toRight = toRight;
			startValue = fromX - radius;
			endValue = fromX + radius;
			// Both edges are reset here, because each half then writes only one of them.
			state.setFirst(startValue);
			state.setSecond(endValue);

			Bounds bounds = createBounds(toRight);
			// Integer division: a duration of 301 gives two 150 ms halves.
			long halfDuration = duration / 2;
			// The leading edge goes first and the trailing edge second, and the trailing flag
			// tells applyStep which holder field each child writes.
			ValueAnimator firstHalf = createValueAnimator(bounds.leadFrom, bounds.leadTo, halfDuration, false, state);
			ValueAnimator secondHalf = createValueAnimator(bounds.trailFrom, bounds.trailTo, halfDuration, true, state);
			// playSequentially starts the second half only when the first ends, so the dot first
			// stretches over both positions and then shrinks onto the new one.
			animator.playSequentially(firstHalf, secondHalf);
		}

		return this;
	}

	private void applyStep(@NonNull IntPairHolder holder, @NonNull ValueAnimator animator, boolean trailing) {
		int value = (Integer) animator.getAnimatedValue();
		// Going left, the leading edge is the left one (first) and the trailing edge the right one
		// (second). Going right swaps them.
		if (toRight ? trailing : !trailing) {
			holder.setFirst(value);
		} else {
			holder.setSecond(value);
		}
		if (listener != null) {
			listener.onStateUpdated(holder);
		}
	}

	/**
	 * The start and end values of the two halves, fixed once per rebuild.
	 */
	class Bounds {
		final int leadFrom;
		final int leadTo;
		final int trailFrom;
		final int trailTo;

		Bounds(int leadFrom, int leadTo, int trailFrom, int trailTo) {
			this.leadFrom = leadFrom;
			this.leadTo = leadTo;
			this.trailFrom = trailFrom;
			this.trailTo = trailTo;
		}
	}

}
