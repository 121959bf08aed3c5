package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.adapter.BaseListAdapter;

/**
 * Stand-in for LoopingViewPager (com.asksira.loopingviewpager), which Maven Central does not serve:
 * only the members this app calls. With an infinite BaseListAdapter it wraps around from the last
 * page to the first and back; the indicator listener gets the page in item positions, and the
 * scroll progress while the pages are dragged.
 */
public class LoopingViewPager extends ViewPager {

    public interface IndicatorPageChangeListener {
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    private IndicatorPageChangeListener indicatorPageChangeListener;
    private boolean dragging;

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        // Only the superclass reads attrs, so the public view's looping and auto-scroll attributes
        // have no effect here: looping follows the adapter alone, and pages never advance by
        // themselves.
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (dragging && indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorProgress(toListPosition(position), positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorPageChange(toListPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_DRAGGING) {
                    dragging = true;
                } else if (state == SCROLL_STATE_IDLE) {
                    dragging = false;
                    wrapAround();
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseListAdapter && ((BaseListAdapter<?>) adapter).isInfinite()) {
            setCurrentItem(1, false);
        }
    }

    public int getIndicatorCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof BaseListAdapter) {
            return ((BaseListAdapter<?>) adapter).getListCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        this.indicatorPageChangeListener = listener;
    }

    private int toListPosition(int page) {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof BaseListAdapter ? ((BaseListAdapter<?>) adapter).getListPosition(page) : page;
    }

    /**
     * Once a copy page has come to rest, the pager jumps to the item it copies.
     */
    private void wrapAround() {
        PagerAdapter adapter = getAdapter();
        if (!(adapter instanceof BaseListAdapter) || !((BaseListAdapter<?>) adapter).isInfinite()) {
            return;
        }
        int last = adapter.getCount() - 1;
        if (getCurrentItem() == 0) {
            setCurrentItem(last - 1, false);
        } else if (getCurrentItem() == last) {
            setCurrentItem(1, false);
        }
    }
}
