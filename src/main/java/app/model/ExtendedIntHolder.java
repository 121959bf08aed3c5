/*
 * Extends IntPairHolder with one more int, extra, which defaults to 0.
 */
package app.model;

public class ExtendedIntHolder extends IntPairHolder {
    private int extra;

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }
}
