// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis (the library is not
// served by any repository we reach). Only what NeX calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
