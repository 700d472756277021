// Stand-in for MPAndroidChart's ColorTemplate (not served): a palette of five bright colours.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(230, 80, 130), Color.rgb(250, 150, 30), Color.rgb(245, 200, 40),
            Color.rgb(110, 190, 60), Color.rgb(50, 150, 220)
    };
}
