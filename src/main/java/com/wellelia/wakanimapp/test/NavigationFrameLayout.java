package com.wellelia.wakanimapp.test;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lets you set rules for handling focus between child views.
 */
public class NavigationFrameLayout extends FrameLayout {
    private OnFocusSearchListener focusSearchListener;
    private OnChildFocusListener childFocusListener;

    /**
     * Listener that lets you override focus search logic of this ViewGroup.
     */
    public interface OnFocusSearchListener {
        /**
         * Provides an opportunity to override focus search.
         * For more details see {@link View#focusSearch(int)}.
         *
         * @param focused   currently focused view we want to find neighbour for
         * @param direction where we want to search
         * @return view that should take focus or null if no override is necessary
         */
        View onFocusSearch(View focused, int direction);
    }

    /**
     * Listener that allows you to listen for focus change events and accept focus for this ViewGroup.
     */
    public interface OnChildFocusListener {
        /**
         * See {@link android.view.ViewGroup#onRequestFocusInDescendants(int, Rect)}
         *
         * @return whether focus was taken
         */
        boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect);

        /**
         * See {@link android.view.ViewGroup#requestChildFocus(View, View)}
         */
        void onRequestChildFocus(View child, View focused);
    }

    /**
     * Only attribute-based constructors exist, so the view is meant to be inflated from a layout.
     */
    public NavigationFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // The listener is asked first. A null answer falls back to the normal FrameLayout search.
        if (focusSearchListener != null) {
            View override = focusSearchListener.onFocusSearch(focused, direction);
            if (override != null) {
                return override;
            }
        }
        return super.focusSearch(focused, direction);
    }

    /**
     * {@inheritDoc}
     *
     * Delegates to the child focus listener when one is set.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // When a listener is set, its answer fully replaces the default and super is never called.
        // The listener must move focus itself and return whether it did.
        if (childFocusListener != null) {
            return childFocusListener.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        // Super runs first, so the framework has recorded the new focus before the listener is
        // told.
        super.requestChildFocus(child, focused);
        if (childFocusListener != null) {
            childFocusListener.onRequestChildFocus(child, focused);
        }
    }

    /**
     * Set the listener to handle focus changes for this ViewGroup.
     *
     * @param listener that handles focus change of child view.
     */
    public void setOnChildFocusListener(OnChildFocusListener listener) {
        // Pass null to restore default focus handling.
        childFocusListener = listener;
    }

    /**
     * Set the listener that gives you an ability to override focus search logic of this ViewGroup.
     *
     * @param listener you are providing
     */
    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        // Pass null to restore default focus search.
        focusSearchListener = listener;
    }
}
