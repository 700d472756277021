// Stand-in for MPAndroidChart's BarEntry (not served): a bar at x, plain or stacked (its y is then
// the sum of the stack).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        yVals = null;
    }

    public BarEntry(float x, float[] yVals) {
        super(x, sum(yVals));
        this.yVals = yVals;
    }

    private static float sum(float[] values) {
        float sum = 0f;
        // Null throws; MPAndroidChart's sum gives 0.
        for (float value : values) sum += value;
        return sum;
    }

    /** The stack's values, or null for a plain bar. */
    public float[] getYVals() {
        return yVals;
    }
}
