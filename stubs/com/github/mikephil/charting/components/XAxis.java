// Stand-in for MPAndroidChart's XAxis (not served): the horizontal axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
