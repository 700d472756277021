// Stand-in for MPAndroidChart's BarChart (not served; a renderer, so a plain one): draws the bars
// (stacked ones in slices) as rectangles over a left axis, with the limit lines, x labels and a
// legend; a drag scrolls a window of at most visibleXRangeMaximum bars. It doesn't zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Unlike the library, this chart never draws the right axis or the description, even when they are
 * enabled.
 */
public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean doubleTapToZoom = true;
    private boolean pinchZoom;
    private boolean drawValueAboveBar = true;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float viewX;
    private float slotWidth;
    private float lastTouchX;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public boolean isDoubleTapToZoomEnabled() { return doubleTapToZoom; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoom = enabled; }
    public boolean isPinchZoomEnabled() { return pinchZoom; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public boolean isDrawValueAboveBarEnabled() { return drawValueAboveBar; }
    public void setDrawValueAboveBar(boolean above) { drawValueAboveBar = above; }
    public float getVisibleXRangeMaximum() { return visibleXRangeMaximum; }
    public void setVisibleXRangeMaximum(float range) { visibleXRangeMaximum = range; }

    /** Scrolls so that the window starts at x, as far as the data reaches. */
    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    /** The first x in the window. */
    public float getLowestVisibleX() {
        return Math.max(0f, Math.min(viewX, xMax() + 1 - range()));
    }

    private float xMax() {
        float max = -1f;
        if (getData() != null) {
            for (BarDataSet set : getData().getDataSets()) {
                for (BarEntry e : set.getEntries()) max = Math.max(max, e.getX());
            }
        }
        return max;
    }

    private float range() {
        return Math.max(1f, Math.min(visibleXRangeMaximum, xMax() + 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getData() == null) return;
        float text = dp(10f);
        float left = axisLeft.isEnabled() ? dp(32f) : dp(4f), right = getWidth() - dp(4f);
        float top = dp(16f), bottom = getHeight() - text * (getLegend().isEnabled() ? 3.5f : 2f);
        float yMax = 0f;
        for (BarDataSet set : getData().getDataSets()) {
            for (BarEntry e : set.getEntries()) yMax = Math.max(yMax, e.getY());
        }
        for (LimitLine line : axisLeft.getLimitLines()) yMax = Math.max(yMax, line.getLimit());
        if (yMax <= 0f) yMax = 1f;
        float scale = (bottom - top) / yMax, start = getLowestVisibleX(), range = range();
        slotWidth = (right - left) / range;

        paint.setStrokeWidth(1f);
        paint.setTextSize(text);
        paint.setTextAlign(Paint.Align.RIGHT);
        int count = Math.max(1, axisLeft.getLabelCount());
        for (int i = 0; i <= count; i++) {
            float value = yMax * i / count, y = bottom - value * scale;
            paint.setColor(Color.LTGRAY);
            if (axisLeft.isDrawGridLinesEnabled()) canvas.drawLine(left, y, right, y, paint);
            paint.setColor(Color.DKGRAY);
            if (axisLeft.isEnabled()) canvas.drawText(format(axisLeft.getValueFormatter(), value), left - dp(2f), y, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) canvas.drawLine(left, top, left, bottom, paint);
        if (axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas, left, right, bottom, scale);

        paint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        canvas.clipRect(left, 0, right, bottom);
        for (BarDataSet set : getData().getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float x0 = left + (e.getX() - start + 0.075f) * slotWidth, x1 = x0 + 0.85f * slotWidth;
                if (x1 < left || x0 > right) continue;
                float[] stack = e.getYVals() != null ? e.getYVals() : new float[] {e.getY()};
                float base = 0f;
                for (int k = 0; k < stack.length; k++) {
                    paint.setColor(set.getColor(k));
                    canvas.drawRect(x0, bottom - (base + stack[k]) * scale, x1, bottom - base * scale, paint);
                    base += stack[k];
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    paint.setTextSize(dp(set.getValueTextSize()));
                    float y = bottom - e.getY() * scale;
                    y = drawValueAboveBar ? y - dp(2f) : y + paint.getTextSize();
                    canvas.drawText(format(set.getValueFormatter(), e.getY()), (x0 + x1) / 2, y, paint);
                    paint.setTextSize(text);
                }
            }
        }
        canvas.restore();
        if (!axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas, left, right, bottom, scale);

        if (xAxis.isEnabled()) {
            int step = (int) Math.max(1, Math.ceil(range / Math.max(1, xAxis.getLabelCount())));
            for (int x = (int) Math.ceil(start); x < start + range; x += step) {
                float cx = left + (x - start + 0.5f) * slotWidth;
                paint.setColor(Color.LTGRAY);
                if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(cx, top, cx, bottom, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(format(xAxis.getValueFormatter(), x), cx, bottom + text * 1.5f, paint);
            }
        }
        if (getLegend().isEnabled()) drawLegend(canvas, left, getHeight() - text);
    }

    private void drawLimitLines(Canvas canvas, float left, float right, float bottom, float scale) {
        paint.setTextAlign(Paint.Align.RIGHT);
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = bottom - line.getLimit() * scale;
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth());
            canvas.drawLine(left, y, right, y, paint);
            // A limit line's text size is used as raw pixels here, while the library keeps text
            // sizes in dp converted to pixels.
            paint.setTextSize(line.getTextSize());
            canvas.drawText(line.getLabel(), right, y - line.getLineWidth() - dp(2f), paint);
        }
        paint.setStrokeWidth(1f);
        paint.setTextSize(dp(10f));
    }

    /** A colour square and a name for each data set, or for each slot of a named stack. */
    private void drawLegend(Canvas canvas, float x, float baseline) {
        paint.setTextAlign(Paint.Align.LEFT);
        float size = paint.getTextSize();
        for (BarDataSet set : getData().getDataSets()) {
            String[] names = set.getStackLabels().length > 0 ? set.getStackLabels() : new String[] {set.getLabel()};
            for (int k = 0; k < names.length; k++) {
                paint.setColor(set.getColor(k));
                canvas.drawRect(x, baseline - size, x + size, baseline, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(names[k], x + size * 1.5f, baseline, paint);
                x += size * 2.5f + paint.measureText(names[k]);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a drag does anything here, so a tap highlights no bar, whereas the library
        // highlights the tapped bar by default.
        if (event.getAction() == MotionEvent.ACTION_MOVE && slotWidth > 0) {
            viewX = getLowestVisibleX() - (event.getX() - lastTouchX) / slotWidth;
            invalidate();
        }
        lastTouchX = event.getX();
        return getData() != null;
    }
}
