/*
 * Coordinates custom view rendering by routing attribute reading, measuring and drawing to three
 * controllers that work on one RendererState. The drawer and attribute reader receive the state at
 * construction, and the measurer is handed it on each measure call. Values read in init are
 * therefore the ones measure and draw use later.
 */
package canvasview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import canvasdrawing.MeasureController;
import canvasdrawing.AttributeController;
import canvasdrawing.DrawController;
import canvasstate.RendererState;
import app.common.IntValueHolder;

public class ViewRenderer {
    private DrawController drawer;
    private AttributeController initializer;
    private MeasureController measurer;
    private RendererState state;

    public ViewRenderer() {
        this.state = new RendererState();
        this.drawer = new DrawController(this.state);
        this.measurer = new MeasureController();
        this.initializer = new AttributeController(this.state);
    }

    public void draw(@NonNull Canvas canvas) {
        this.drawer.draw(canvas);
    }

    @NonNull
    public RendererState getState() {
        // The drawer and attribute reader keep the instance passed at construction, so a state
        // created here would not be shared with them.
        if (this.state == null) {
            this.state = new RendererState();
        }

        return this.state;
    }

    public void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        this.initializer.readAttributes(context, attrs);
    }

    public Pair<Integer, Integer> measure(int widthSpec, int heightSpec) {
        return this.measurer.measure(this.state, widthSpec, heightSpec);
    }

    public void updateValue(@Nullable IntValueHolder value) {
        this.drawer.updateValue(value);
    }
}
