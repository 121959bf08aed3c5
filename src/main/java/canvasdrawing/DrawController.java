/*
 * Paints the page indicator from RendererState's dot centres and the frame last passed to
 * updateValue. Each dot falls into one of four cases: the FILL dot being left, the FILL dot being
 * selected, the settled selected dot, or a plain dot. Any worm bar is painted after all dots. The
 * two paints and the rect are reused, so drawing allocates nothing.
 */
package canvasdrawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.animation.IndicatorAnimationType;
import app.common.IntValueHolder;
import app.model.IntPairHolder;
import app.model.SixIntHolder;
import canvasstate.RendererState;

/**
 * Draws the indicator's dots from the state, and the frame of the current animation: a
 * SixIntHolder for FILL (the dot being left and the dot being selected), an IntPairHolder for
 * WORM (left and right edges of the stretched dot). With no frame the selected dot is drawn whole.
 */
public class DrawController {
    private final RendererState state;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private IntValueHolder value;

    public DrawController(@NonNull RendererState state) {
        this.state = state;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void updateValue(@Nullable IntValueHolder value) {
        this.value = value;
    }

    public void draw(@NonNull Canvas canvas) {
        boolean fill = state.getAnimationType() == IndicatorAnimationType.FILL;
        // A worm frame is an IntPairHolder that is not a SixIntHolder; the second test keeps a
        // FILL frame out of this branch.
        boolean worm = value instanceof IntPairHolder && !(value instanceof SixIntHolder);
        int y = state.getCoordinateY();
        int radius = state.getRadius();
        for (int position = 0; position < state.getCount(); position++) {
            int x = state.getCoordinateX(position);
            if (value instanceof SixIntHolder && position == state.getLastSelectedPosition()) {
                SixIntHolder frame = (SixIntHolder) value;
                // FILL frame for the dot being left: third is its radius, fifth its stroke and
                // first its colour.
                drawRing(canvas, x, y, frame.getThird(), frame.getFifth(), frame.getFirst());
            } else if (value instanceof SixIntHolder && position == state.getSelectingPosition()) {
                SixIntHolder frame = (SixIntHolder) value;
                drawRing(canvas, x, y, frame.getFourth(), frame.getSixth(), frame.getSecond());
            } else if (position == state.getSelectedPosition() && !worm) {
                drawRing(canvas, x, y, radius, radius, state.getSelectedColor());
            } else {
                // Under FILL an idle dot is an outline one stroke wide; other types draw it full
                // because its stroke equals its radius.
                drawRing(canvas, x, y, radius, fill ? state.getStroke() : radius, state.getUnselectedColor());
            }
        }
        // Drawn last so the bar lies on top of the dots; min and max let the edges come in either
        // order, and a corner radius equal to the dot radius makes both ends round.
        if (worm) {
            IntPairHolder edges = (IntPairHolder) value;
            rect.set(Math.min(edges.getFirst(), edges.getSecond()), y - radius, Math.max(edges.getFirst(), edges.getSecond()), y + radius);
            fillPaint.setColor(state.getSelectedColor());
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
    }

    /**
     * A ring of the given outer radius and stroke width; a stroke as wide as the radius is a full
     * dot.
     */
    private void drawRing(Canvas canvas, int x, int y, int radius, int stroke, int color) {
        if (stroke >= radius) {
            fillPaint.setColor(color);
            canvas.drawCircle(x, y, radius, fillPaint);
        } else {
            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(stroke);
            // The path runs through the middle of the ring so its outer edge sits at radius, e.g.
            // radius 18 and stroke 4 draw a circle of 16 with width 4, spanning 14 to 18.
            canvas.drawCircle(x, y, radius - stroke / 2f, strokePaint);
        }
    }
}
