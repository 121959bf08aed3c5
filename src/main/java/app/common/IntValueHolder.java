package app.common;

/**
 * Marker for the value objects an animation hands to the drawing: each holds the ints of one frame.
 */
public interface IntValueHolder {
}
