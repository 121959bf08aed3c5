/*
 * Value object for one frame of the fill animation. FillAnimator writes all six fields into a
 * single instance on every frame and passes that same instance on, so its values change while an
 * animation plays.
 */
package app.model;

/**
 * Adds four ints, third to sixth, to what IntPairHolder holds; each starts at zero and setters
 * accept any value.
 */
public class SixIntHolder extends IntPairHolder {
    private int third;
    private int fourth;
    private int fifth;
    private int sixth;

    public int getThird() {
        return third;
    }

    public int getFourth() {
        return fourth;
    }

    public int getFifth() {
        return fifth;
    }

    public int getSixth() {
        return sixth;
    }

    public void setThird(int third) {
        this.third = third;
    }

    public void setFourth(int fourth) {
        this.fourth = fourth;
    }

    public void setFifth(int fifth) {
        this.fifth = fifth;
    }

    public void setSixth(int sixth) {
        this.sixth = sixth;
    }
}
