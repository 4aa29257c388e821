// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (the library is not
// served by any repository we reach). Only what NeX calls.
package com.github.mikephil.charting.components;

/**
 * When enabled, the chart lists each labelled data set in its colour along the bottom.
 */
public class Legend extends ComponentBase {
}
