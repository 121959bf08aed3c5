/*
 * Mutable IntValueHolder carrying one int, which reads 0 until setValue is called.
 */
package app.model;

import app.common.IntValueHolder;

public class SingleIntHolder implements IntValueHolder {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
