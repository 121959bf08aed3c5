/*
 * Turns the state's count, radius, padding and stroke into a desired size and lets
 * View.resolveSize fit it to the parent's specs.
 */
package canvasdrawing;

import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;

import canvasstate.RendererState;

/**
 * Measures the indicator: one row of dots, resolved against the parent's measure specs.
 */
public class MeasureController {

    public Pair<Integer, Integer> measure(@NonNull RendererState state, int widthSpec, int heightSpec) {
        int count = state.getCount();
        int diameter = 2 * state.getRadius();
        // E.g. 3 dots of radius 12, padding 16 and stroke 2 need 72 + 32 + 2 = 106 px wide and 26
        // px high; count 0 is special-cased so the gap term cannot go negative.
        int width = count == 0 ? 0 : count * diameter + (count - 1) * state.getPadding() + state.getStroke();
        int height = count == 0 ? 0 : diameter + state.getStroke();
        return Pair.create(View.resolveSize(width, widthSpec), View.resolveSize(height, heightSpec));
    }
}
