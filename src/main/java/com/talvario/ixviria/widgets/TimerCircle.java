/*
 * Draws a gray full ring as the track and a red arc over it, whose sweep is proportional to the
 * clamped seconds left. setProgress clamps and redraws, onMeasure asks for a 120 dp square, and
 * onDraw fits the ring to the actual size.
 */
package com.talvario.ixviria.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The panic timer's ring: the arc shows the seconds left out of ten, drawn clockwise from the
 * top. setProgress takes the seconds left.
 */
public class TimerCircle extends View {
    public static final int MAX_SECONDS = 10;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress = MAX_SECONDS;

    public TimerCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(Color.LTGRAY);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setColor(Color.RED);
    }

    public void setProgress(int secondsLeft) {
        // Clamps to 0..10, so -3 becomes 0 and 15 becomes 10, which keeps the sweep within one
        // turn.
        mProgress = Math.max(0, Math.min(MAX_SECONDS, secondsLeft));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by half the stroke width, because the stroke is centered on the oval's edge;
        // without the inset the thick ring would be clipped at the view's bounds.
        float inset = mArcPaint.getStrokeWidth() / 2;
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        mBounds.set(left, top, left + side, top + side);
        canvas.drawOval(mBounds, mTrackPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise: 4 seconds left gives 360 * 4 / 10
        // = 144 degrees.
        canvas.drawArc(mBounds, -90, 360f * mProgress / MAX_SECONDS, false, mArcPaint);
    }
}
