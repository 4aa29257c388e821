// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (the library is
// not served by any repository we reach). Only what NeX calls.
package com.github.mikephil.charting.components;

/**
 * When enabled, the chart draws this text in its lower right corner.
 */
public class Description extends ComponentBase {

    private final String text = "Description Label";

    public String getText() {
        return text;
    }
}
