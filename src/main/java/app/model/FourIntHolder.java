/*
 * Plain mutable holder: the setters store any int without checks, and the getters return it next
 * to the first and second values of the parent class.
 */
package app.model;

/**
 * Adds two ints, third and fourth, to IntPairHolder; both start at zero.
 */
public class FourIntHolder extends IntPairHolder {
    private int third;
    private int fourth;

    public int getThird() {
        return third;
    }

    public int getFourth() {
        return fourth;
    }

    public void setThird(int third) {
        this.third = third;
    }

    public void setFourth(int fourth) {
        this.fourth = fourth;
    }
}
