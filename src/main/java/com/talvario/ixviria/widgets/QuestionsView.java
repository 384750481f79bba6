/*
 * Draws a horizontal segmented progress bar with count equal segments. Segments before current are
 * filled fully in the main color, the current one in the main color at partial alpha, and later
 * ones in the unselected color. Only the outer ends of the first and last segments are rounded,
 * and each segment after the first starts divider pixels after the previous one ends.
 */
package com.talvario.ixviria.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talvario.ixviria.R;

public class QuestionsView extends View {

    //various parameters determine the "look" of the component
    private final int divider = 10,
            radius = 50;

    //corners of the first and the last item
    public float[] startCorners = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
    /**
     * addRoundRect takes x/y radius pairs for top-left, top-right, bottom-right and bottom-left,
     * so the start array rounds the left side and the end array the right side.
     */
    public float[] endCorners = new float[]{0, 0, radius, radius, radius, radius, 0, 0};

    public float[] corners = new float[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Alpha levels chosen by drawItems. NOT_RESOLVED also selects the unselected color, which then
     * keeps its own alpha.
     */
    private static final int RESOLVED = 255;
    private static final int NOT_RESOLVED = 40;
    private static final int CURRENT = 100;

    private float itemWidth, itemHeight;
    private int current, count;
    private Paint paint;
    private Canvas canvas;

    public QuestionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        this.canvas = canvas;
        int width = this.getWidth();

        // don't divide by zero
        if (count <= 0)
            return;

        // Integer division: width 1000 with count 3 gives 333, so the last segment ends at 999.
        itemWidth = width / count;
        itemHeight = this.getHeight();
        drawItems();
    }

    /**
     * A new count also resets the current segment to the first.
     */
    public void setCount(int count) {
        this.count = count;
        setCurrent(0);
        invalidate();
    }

    public void setCurrent(int mCurrent) {
        this.current = mCurrent;
        invalidate();
    }

    /**
     * Draws rounded rectangle with corresponding startX and endX, and is filled with color.
     *
     * @param alpha the alpha component of the color to be drawn
     * @param index index of the item to be drawn
     */
    private void drawItem(boolean isFirst, boolean isLast, int alpha, int index) {
        Paint paint = getPaint(alpha);
        float[] corners = getCorners(isFirst, isLast);
        // For width 1000 and count 3, index 0 spans 10..333, index 1 343..666 and index 2
        // 676..999.
        double startY = 0,
                startX = index == 0 ? 10 : index * itemWidth + divider,
                endX = (index + 1) * itemWidth;

        Path path = new Path();
        path.addRoundRect(new RectF((float) startX, (float) startY, (float) endX, itemHeight), corners, Path.Direction.CW);

        canvas.drawPath(path, paint);
        path.close();
    }

    private Paint getPaint(int alpha) {

        paint = new Paint();

        Resources resources = getResources();
        int color = alpha == NOT_RESOLVED ? resources.getColor(R.color.unselected_questionnaire) :
                resources.getColor(R.color.main_color);

        paint.setColor(color);

        if (alpha != NOT_RESOLVED)
            paint.setAlpha(alpha);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        return paint;
    }

    private float[] getCorners(boolean isFirst, boolean isLast) {
        // A single segment is both first and last; this check comes first, so only its left side
        // is rounded.
        if (isFirst)
            return startCorners;

        if (isLast)
            return endCorners;

        return this.corners;
    }

    private void drawItems() {
        int index = 0;
        while (index < count) {

            int fill = index == current ? CURRENT :
                    index < current ? RESOLVED : NOT_RESOLVED;

            boolean isFirst = index == 0;
            boolean isLast = index == count - 1;

            drawItem(isFirst, isLast, fill, index);

            index++;
        }
    }
}
