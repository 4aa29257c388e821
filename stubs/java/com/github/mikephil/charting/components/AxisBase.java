// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase (the library is
// not served by any repository we reach). Only what NeX calls.
package com.github.mikephil.charting.components;

/**
 * An axis range. Without a custom minimum or maximum the chart takes that end from its data.
 */
public abstract class AxisBase extends ComponentBase {

    protected boolean mDrawLabels = true;
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    /**
     * Sets the range from the data's own minimum and maximum, keeping any custom end.
     */
    public void calculate(float dataMin, float dataMax) {
        // Unlike the library, a zero range is not widened to ±1.
        if (!mCustomAxisMin) {
            mAxisMinimum = dataMin;
        }
        if (!mCustomAxisMax) {
            mAxisMaximum = dataMax;
        }
    }
}
