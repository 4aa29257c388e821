package com.lanlano.nexmusicplayer.models;

/**
 * One immutable point of the equalizer curve.
 */
public class GraphData {
    /**
     * The fields are final, so a moved point needs a new instance.
     */
    private final double x;
    private final double y;

    public GraphData(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
