// Stand-in for MPAndroidChart's ComponentBase (not served): whether a chart part is shown, and its
// text size.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float size) {
        // Unclamped here; MPAndroidChart clamps to 6–24.
        textSize = size;
    }
}
