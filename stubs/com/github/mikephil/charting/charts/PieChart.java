// Stand-in for MPAndroidChart's PieChart (not served; a renderer, so a plain one): draws the slices
// as arcs around an optional hole with centre text; a tap selects the slice under it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Unlike the library, this chart never draws its legend or description, and a drag never rotates
 * the pie.
 */
public class PieChart extends Chart<PieData> {
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float dragDecelerationFrictionCoef = 0.9f;
    private CharSequence centerText = "";
    private boolean drawCenterText = true;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean usePercentValues;
    private boolean drawEntryLabels = true;
    private OnChartValueSelectedListener listener;
    private Highlight[] highlighted;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDrawHoleEnabled() { return drawHole; }
    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public float getHoleRadius() { return holeRadius; }
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public float getTransparentCircleRadius() { return transparentCircleRadius; }
    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }
    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }
    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }
    public float getDragDecelerationFrictionCoef() { return dragDecelerationFrictionCoef; }
    /**
     * Kept as given and never read here, whereas the library clamps the coefficient to below 1 and
     * uses it to slow a flung rotation.
     */
    public void setDragDecelerationFrictionCoef(float coef) { dragDecelerationFrictionCoef = coef; }
    public CharSequence getCenterText() { return centerText; }
    public void setCenterText(CharSequence text) { centerText = text; }
    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }
    public float getRotationAngle() { return rotationAngle; }
    public void setRotationAngle(float degrees) { rotationAngle = degrees; }
    public boolean isRotationEnabled() { return rotationEnabled; }
    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }
    public boolean isUsePercentValuesEnabled() { return usePercentValues; }
    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }
    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public Highlight[] getHighlighted() { return highlighted; }

    /** Selects these values (null selects none). */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    private float radius() {
        float shift = getData() == null ? 0f : dp(getData().getDataSetByIndex(0).getSelectionShift());
        return Math.min(getWidth(), getHeight()) / 2f - shift;
    }

    private static float total(List<PieEntry> entries) {
        float total = 0f;
        for (PieEntry entry : entries) total += entry.getY();
        return total;
    }

    private boolean isHighlighted(int index) {
        if (highlighted == null) return false;
        for (Highlight h : highlighted) if ((int) h.getX() == index) return true;
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getData() == null) return;
        PieDataSet set = getData().getDataSetByIndex(0);
        List<PieEntry> entries = set.getEntries();
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius(), total = total(entries);
        // The slice space is not clamped here, unlike the library, which limits it to between 0
        // and 20 dp.
        float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / Math.max(r, 1f));
        paint.setStyle(Paint.Style.FILL);
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = total > 0 ? entries.get(i).getY() / total * 360f : 0f;
            double mid = Math.toRadians(angle + sweep / 2);
            float shift = isHighlighted(i) ? dp(set.getSelectionShift()) : 0f;
            float dx = (float) Math.cos(mid) * shift, dy = (float) Math.sin(mid) * shift;
            paint.setColor(set.getColor(i));
            canvas.drawArc(new RectF(cx - r + dx, cy - r + dy, cx + r + dx, cy + r + dy),
                    angle + gap / 2, Math.max(0f, sweep - gap), true, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, r * transparentCircleRadius / 100f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        float textRadius = drawHole ? r * (1f + holeRadius / 100f) / 2f : r * 0.6f;
        angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = total > 0 ? entry.getY() / total * 360f : 0f;
            double mid = Math.toRadians(angle + sweep / 2);
            float x = cx + (float) Math.cos(mid) * textRadius, y = cy + (float) Math.sin(mid) * textRadius;
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(dp(set.getValueTextSize()));
            if (set.isDrawValuesEnabled()) {
                float value = usePercentValues && total > 0 ? entry.getY() / total * 100f : entry.getY();
                canvas.drawText(format(set.getValueFormatter(), value), x, y, paint);
            }
            if (drawEntryLabels && entry.getLabel() != null) {
                // Entry labels share the value text colour and size here, while the library draws
                // them in a separate label colour, white by default.
                canvas.drawText(entry.getLabel(), x, y + paint.getTextSize(), paint);
            }
            angle += sweep;
        }
        if (drawCenterText && centerText != null && centerText.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(12f));
            canvas.drawText(centerText.toString(), cx, cy + paint.getTextSize() / 3, paint);
        }
    }

    /** The slice at a point, or -1 off the pie or in its hole. */
    private int sliceAt(float x, float y) {
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f, r = radius();
        double distance = Math.hypot(dx, dy);
        if (distance > r || (drawHole && distance < r * holeRadius / 100f)) return -1;
        List<PieEntry> entries = getData().getDataSetByIndex(0).getEntries();
        float total = total(entries);
        double angle = ((Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle) % 360 + 360) % 360;
        float end = 0f;
        for (int i = 0; i < entries.size(); i++) {
            end += total > 0 ? entries.get(i).getY() / total * 360f : 0f;
            if (angle < end) return i;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) return getData() != null;
        if (event.getAction() != MotionEvent.ACTION_UP || getData() == null) return false;
        int index = sliceAt(event.getX(), event.getY());
        // Tapping the slice that is already selected selects it again here, whereas the library
        // clears the selection and reports nothing selected.
        if (index < 0) {
            highlightValues(null);
            if (listener != null) listener.onNothingSelected();
        } else {
            PieEntry entry = getData().getDataSetByIndex(0).getEntries().get(index);
            Highlight h = new Highlight(index, entry.getY(), 0);
            highlightValues(new Highlight[] {h});
            if (listener != null) listener.onValueSelected(entry, h);
        }
        return true;
    }
}
