/*
 * Keeps the dot count, colours and positions in the renderer's RendererState, which AnimationHost
 * shares, so renderer must be created first, as the field order does. Setters change that state
 * and call reset() to end any animation. setSelection and setProgress instead hand the change to
 * the host, which has this view as its listener; onStateUpdated passes each value on to the
 * renderer and redraws.
 */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;

import app.animation.IndicatorAnimationType;
import app.common.IntValueHolder;
import app.controller.AnimationHost;
import canvasstate.RendererState;
import canvasview.ViewRenderer;

/**
 * Stand-in for PageIndicatorView (com.rd), which Maven Central does not serve: only the members
 * this app calls. It is built on the app's own indicator parts: ViewRenderer measures and draws
 * the dots from its RendererState, AnimationHost plays the change of page.
 */
public class PageIndicatorView extends View implements AnimationHost.AnimationListener {

    private final ViewRenderer renderer = new ViewRenderer();
    private final AnimationHost animationHost = new AnimationHost(renderer.getState(), this);

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer.init(context, attrs);
    }

    public void setSelectedColor(int color) {
        renderer.getState().setSelectedColor(color);
        reset();
    }

    public void setUnselectedColor(int color) {
        renderer.getState().setUnselectedColor(color);
        reset();
    }

    public void setAnimationType(IndicatorAnimationType type) {
        renderer.getState().setAnimationType(type == null ? IndicatorAnimationType.NONE : type);
        reset();
    }

    public void setCount(int count) {
        RendererState state = renderer.getState();
        if (count < 0 || count == state.getCount()) {
            return;
        }
        state.setCount(count);
        if (state.getSelectedPosition() >= count) {
            state.setSelectedPosition(0);
        }
        reset();
        requestLayout();
    }

    public void setSelection(int position) {
        RendererState state = renderer.getState();
        if (position < 0 || position >= state.getCount() || position == state.getSelectedPosition()) {
            return;
        }
        state.setLastSelectedPosition(state.getSelectedPosition());
        state.setSelectingPosition(position);
        state.setSelectedPosition(position);
        animationHost.animate();
        invalidate();
    }

    /**
     * Shows the move between selectingPosition and the next dot (the last wraps to the first) at
     * progress 0 to 1, seen from the selected one of the two.
     */
    public void setProgress(int selectingPosition, float progress) {
        RendererState state = renderer.getState();
        int count = state.getCount();
        if (count < 2 || progress < 0f || progress >= 1f) {
            return;
        }
        int next = (selectingPosition + 1) % count;
        int selected = state.getSelectedPosition();
        if (selected == selectingPosition) {
            state.setSelectingPosition(next);
        } else if (selected == next) {
            state.setSelectingPosition(selectingPosition);
            progress = 1f - progress;
        } else {
            return;
        }
        state.setLastSelectedPosition(selected);
        animationHost.progress(progress);
    }

    @Override
    public void onStateUpdated(@NonNull IntValueHolder value) {
        renderer.updateValue(value);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Pair<Integer, Integer> size = renderer.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size.first, size.second);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderer.draw(canvas);
    }

    /**
     * Drops the frame of any animation, so the dots are drawn from the state alone.
     */
    private void reset() {
        animationHost.end();
        renderer.updateValue(null);
        invalidate();
    }
}
