/*
 * Mutable IntValueHolder with three independent ints: alpha, beta and gamma. Each reads 0 until
 * its setter runs, the setters accept any int, and changing one field leaves the others untouched.
 */
package app.model;

import app.common.IntValueHolder;

public class TripleIntHolder implements IntValueHolder {
    private int alpha;
    private int beta;
    private int gamma;

    public int getBeta() {
        return beta;
    }

    public int getGamma() {
        return gamma;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setBeta(int beta) {
        this.beta = beta;
    }

    public void setGamma(int gamma) {
        this.gamma = gamma;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
