/*
 * Adds the spacing given at construction to the start edge of the first adapter item only. Every
 * other item keeps the default offsets, which the base decoration sets to zero.
 */
package app.browse;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds extra space before the first item of the list (on its right in a right-to-left layout).
 */

public final class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        final int position = parent.getChildAdapterPosition(view);
        if (position != 0) {
            return;
        }

        // Non-null means right-to-left, where the first item's start is its right edge; otherwise
        // its left edge gets the space.
        final Integer layoutDirection = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 1 : null;
        if (layoutDirection != null) {
            outRect.right += spacing;
        } else {
            outRect.left += spacing;
        }
    }

}
