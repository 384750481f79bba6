// Stands in for MPAndroidChart (com.github.mikephil.charting, JitPack only, not served): the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Draws each entry as a bar from the axis minimum to its value, bar width in x-axis units. */
public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float xMin() {
        return super.xMin() - mData.getBarWidth() / 2f;
    }

    @Override
    protected float xMax() {
        return super.xMax() + mData.getBarWidth() / 2f;
    }

    /**
     * Bars get no value labels and no highlight here, though the library draws value labels by
     * default and marks a selected bar.
     */
    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float x1 = xPixel(e.getX() - half);
                float x2 = xPixel(e.getX() + half);
                float y1 = yPixel(yMin());
                float y2 = yPixel(e.getY());
                if (isHorizontal()) {
                    canvas.drawRect(Math.min(y1, y2), Math.min(x1, x2), Math.max(y1, y2), Math.max(x1, x2), mPaint);
                } else {
                    canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), mPaint);
                }
            }
        }
    }
}
