// Stands in for MPAndroidChart (com.github.mikephil.charting, JitPack only, not served): the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * A chart with an x axis and a left and a right y axis. Values map to pixels inside the padding: x
 * across and y upwards, or the other way round for a horizontal chart.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    // This stand-in neither zooms nor pans; the settings are kept as given.
    private boolean scaleEnabled = true;
    private boolean dragEnabled = true;
    private boolean highlightPerDrag = true;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    @Override
    protected boolean isHighlightPerDragEnabled() {
        return highlightPerDrag;
    }

    /** Whether x runs upwards and y across (HorizontalBarChart). */
    protected boolean isHorizontal() {
        return false;
    }

    protected float xMin() {
        float min = Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getX());
            }
        }
        return mXAxis.getAxisMinimum(min);
    }

    protected float xMax() {
        float max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getX());
            }
        }
        return mXAxis.getAxisMaximum(max);
    }

    protected float yMin() {
        float min = Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getY());
            }
        }
        // Only the left axis's set minimum and maximum are used, for both axes. The library works
        // out each y axis's range on its own and by default adds space above and below the data.
        return mAxisLeft.getAxisMinimum(Math.min(0f, min));
    }

    protected float yMax() {
        float max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getY());
            }
        }
        return mAxisLeft.getAxisMaximum(max);
    }

    private static float fraction(float v, float min, float max) {
        return max == min ? 0.5f : (v - min) / (max - min);
    }

    /** Screen position of an x value along its axis. */
    protected float xPixel(float x) {
        float f = fraction(x, xMin(), xMax());
        return isHorizontal()
                ? getHeight() - getPaddingBottom() - f * (getHeight() - getPaddingTop() - getPaddingBottom())
                : getPaddingLeft() + f * (getWidth() - getPaddingLeft() - getPaddingRight());
    }

    /** Screen position of a y value along its axis, scaled by the animation phase. */
    protected float yPixel(float y) {
        return yPixel(y, mPhaseY);
    }

    private float yPixel(float y, float phase) {
        float base = yMin();
        float f = fraction(base + (y - base) * phase, base, yMax());
        return isHorizontal()
                ? getPaddingLeft() + f * (getWidth() - getPaddingLeft() - getPaddingRight())
                : getHeight() - getPaddingBottom() - f * (getHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected float pixelToXValue(float x, float y) {
        float f = isHorizontal()
                ? (getHeight() - getPaddingBottom() - y) / Math.max(1f, getHeight() - getPaddingTop() - getPaddingBottom())
                : (x - getPaddingLeft()) / Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight());
        return xMin() + f * (xMax() - xMin());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Grid lines and axis lines are never drawn, and the right axis gets no labels, though the
        // library draws all three by default. Their flags are only stored.
        super.onDraw(canvas);
        if (isEmpty()) {
            return;
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        drawLimitLines(canvas, mAxisLeft);
        drawLimitLines(canvas, mAxisRight);
        drawAxisLabels(canvas, mAxisLeft);
        drawXAxisLabels(canvas);
    }

    private void drawXAxisLabels(Canvas canvas) {
        // A horizontal chart gets no x labels here, unlike the library, which draws them beside
        // the bars.
        if (isHorizontal() || !mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(Utils.convertDpToPixel(10f));
        mPaint.setTextAlign(Paint.Align.CENTER);
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP || mXAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE;
        float y = top ? getPaddingTop() + mPaint.getTextSize() : getHeight() - getPaddingBottom();
        float min = xMin();
        float max = xMax();
        int count = mXAxis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = min + (max - min) * i / (count - 1);
            canvas.drawText(mXAxis.getFormattedLabel(value), xPixel(value), y, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLimitLines(Canvas canvas, YAxis axis) {
        for (LimitLine line : axis.getLimitLines()) {
            float p = yPixel(line.getLimit(), 1f);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(line.getLineColor());
            mPaint.setStrokeWidth(line.getLineWidth());
            if (isHorizontal()) {
                canvas.drawLine(p, getPaddingTop(), p, getHeight() - getPaddingBottom(), mPaint);
            } else {
                canvas.drawLine(getPaddingLeft(), p, getWidth() - getPaddingRight(), p, mPaint);
            }
            if (line.getLabel() != null) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(line.getTextColor());
                mPaint.setTextSize(line.getTextSize());
                canvas.drawText(line.getLabel(), isHorizontal() ? p : getPaddingLeft(), isHorizontal() ? getPaddingTop() + line.getTextSize() : p, mPaint);
            }
        }
    }

    private void drawAxisLabels(Canvas canvas, AxisBase axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(Utils.convertDpToPixel(10f));
        float min = yMin();
        float max = yMax();
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = min + (max - min) * i / (count - 1);
            float p = getHeight() - getPaddingBottom() - (getHeight() - getPaddingTop() - getPaddingBottom()) * (float) i / (count - 1);
            if (isHorizontal()) {
                p = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * (float) i / (count - 1);
                canvas.drawText(axis.getFormattedLabel(value), p, getHeight() - getPaddingBottom(), mPaint);
            } else {
                canvas.drawText(axis.getFormattedLabel(value), getPaddingLeft(), p, mPaint);
            }
        }
    }
}
