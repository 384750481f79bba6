// Stands in for MPAndroidChart (com.github.mikephil.charting, JitPack only, not served): the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Draws each data set as a line through its points, optionally filled below and with circles. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            LineDataSet style = set instanceof LineDataSet ? (LineDataSet) set : null;
            Path line = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    line.moveTo(xPixel(e.getX()), yPixel(e.getY()));
                } else {
                    line.lineTo(xPixel(e.getX()), yPixel(e.getY()));
                }
            }
            if (style != null && style.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                float bottom = getHeight() - getPaddingBottom();
                fill.lineTo(xPixel(set.getEntryForIndex(set.getEntryCount() - 1).getX()), bottom);
                fill.lineTo(xPixel(set.getEntryForIndex(0).getX()), bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(style.getFillColor());
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(style != null ? style.getLineWidth() : 1f);
            canvas.drawPath(line, mPaint);
            // Circles are drawn solid with no hole, while the library draws a hole in each circle
            // by default.
            if (style != null && style.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(style.getCircleColor());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawCircle(xPixel(e.getX()), yPixel(e.getY()), style.getCircleRadius(), mPaint);
                }
            }
            if (style != null && style.isDrawValuesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor());
                mPaint.setTextSize(style.getValueTextSize());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawText(String.valueOf(e.getY()), xPixel(e.getX()), yPixel(e.getY()), mPaint);
                }
            }
        }
        // The highlight lines keep whatever paint colour the last data set left, while the library
        // draws them in the set's highlight colour.
        if (mHighlight != null) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1f);
            float x = xPixel(mHighlight.getX());
            float y = yPixel(mHighlight.getY());
            ILineDataSet set = mData.getDataSets().get(mHighlight.getDataSetIndex());
            LineDataSet style = set instanceof LineDataSet ? (LineDataSet) set : null;
            if (style == null || style.isVerticalHighlightIndicatorEnabled()) {
                canvas.drawLine(x, getPaddingTop(), x, getHeight() - getPaddingBottom(), mPaint);
            }
            if (style == null || style.isHorizontalHighlightIndicatorEnabled()) {
                canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mPaint);
            }
        }
    }
}
