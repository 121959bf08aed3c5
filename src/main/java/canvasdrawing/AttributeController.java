/*
 * Fills the renderer state's radius, padding and stroke width before the indicator is measured or
 * drawn. RendererState starts these at 0, so a dot row measures and draws empty until
 * readAttributes runs. Each size goes through dpToPx for the current screen density.
 */
package canvasdrawing;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import canvasstate.RendererState;

/**
 * Sets the indicator's sizes. The app declares no attributes for it, so the layout's attributes
 * give nothing here: the sizes are the defaults, in dp turned into pixels for the screen.
 */
public class AttributeController {
    private static final int DEFAULT_RADIUS_DP = 6;
    private static final int DEFAULT_PADDING_DP = 8;
    private static final int DEFAULT_STROKE_DP = 1;

    private final RendererState state;

    public AttributeController(@NonNull RendererState state) {
        this.state = state;
    }

    public void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        state.setRadius(dpToPx(context, DEFAULT_RADIUS_DP));
        state.setPadding(dpToPx(context, DEFAULT_PADDING_DP));
        state.setStroke(dpToPx(context, DEFAULT_STROKE_DP));
    }

    private static int dpToPx(Context context, int dp) {
        // COMPLEX_UNIT_DIP multiplies by the display density and the result is rounded, e.g. 6 dp
        // at density 2.0 gives 12 px and at 1.5 gives 9 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
