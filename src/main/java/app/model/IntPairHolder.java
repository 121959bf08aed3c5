/*
 * Mutable IntValueHolder carrying two independent ints, first and second. Both read 0 until set,
 * and the setters accept any int without checks.
 */
package app.model;

import app.common.IntValueHolder;

public class IntPairHolder implements IntValueHolder {
    private int first;
    private int second;

    public int getSecond() {
        return second;
    }

    public int getFirst() {
        return first;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public void setFirst(int first) {
        this.first = first;
    }
}
