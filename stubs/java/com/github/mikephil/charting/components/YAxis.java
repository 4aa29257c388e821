// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (the library is not
// served by any repository we reach). Only what NeX calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    protected boolean mDrawZeroLine = false;

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }
}
