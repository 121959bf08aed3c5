/*
 * Mutable holder shared by the controllers: AttributeController writes the sizes,
 * MeasureController reads them for the view size, and DrawController reads everything, the three
 * positions included, on each frame. Sizes start at 0 and the colours at white and gray until set.
 */
package canvasstate;

import android.graphics.Color;

import app.animation.IndicatorAnimationType;

/**
 * What the page indicator shows: the dots' count, size and colours, the animation type and the
 * positions of the selected dot, the dot being left and the dot being selected. Sizes are pixels.
 */
public class RendererState {
    private int count;
    private int radius;
    private int padding;
    private int stroke;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;
    private IndicatorAnimationType animationType = IndicatorAnimationType.NONE;
    private int selectedPosition;
    /**
     * The dot a FILL animation is leaving; DrawController draws it from the frame instead of the
     * settled colours.
     */
    private int lastSelectedPosition;
    /**
     * The dot a FILL animation is moving to, drawn from the frame's second set of values.
     */
    private int selectingPosition;

    /**
     * Dots are laid out left to right, each 2 * radius wide with padding between them, inset by half
     * a stroke so outlines stay inside the view.
     */
    public int getCoordinateX(int position) {
        // Integer halving drops an odd stroke's half pixel. E.g. stroke 2, radius 12, padding 16:
        // dot 0 is at 1 + 12 = 13, dot 1 at 13 + 40 = 53.
        return stroke / 2 + radius + position * (2 * radius + padding);
    }

    public int getCoordinateY() {
        // Every dot shares this centre line, with the same top inset as the first dot's left
        // inset.
        return stroke / 2 + radius;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public int getUnselectedColor() {
        return unselectedColor;
    }

    public void setUnselectedColor(int unselectedColor) {
        this.unselectedColor = unselectedColor;
    }

    public IndicatorAnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(IndicatorAnimationType animationType) {
        this.animationType = animationType;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getLastSelectedPosition() {
        return lastSelectedPosition;
    }

    public void setLastSelectedPosition(int lastSelectedPosition) {
        this.lastSelectedPosition = lastSelectedPosition;
    }

    public int getSelectingPosition() {
        return selectingPosition;
    }

    public void setSelectingPosition(int selectingPosition) {
        this.selectingPosition = selectingPosition;
    }
}
