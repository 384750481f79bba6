/*
 * RecyclerView that shows only items that fit entirely. After the normal measure, it sets to GONE
 * every child the layout manager does not report as completely visible. It then narrows its
 * measured width to the horizontal span of the remaining visible children and keeps the measured
 * height. A layout manager must be set before measuring.
 */
package com.talvario.ixviria.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewWholeChild extends RecyclerView {
    public RecyclerViewWholeChild(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setMeasuredDimensionFromChildren(int widthSpec, int heightSpec) {
        final int childCount = getChildCount();

        // Sentinels that the first visible child's bounds replace.
        int maxWidth = Integer.MIN_VALUE;
        int maxHeight = Integer.MIN_VALUE;
        int minWidth = Integer.MAX_VALUE;
        int minHeight = Integer.MAX_VALUE;
        Rect childBounds = new Rect(0, 0, 0, 0);

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.VISIBLE)
                continue;

            // The bounds include item decorations and margins, so the width also covers item
            // spacing.
            getDecoratedBoundsWithMargins(child, childBounds);
            if (childBounds.left < minWidth)
                minWidth = childBounds.left;
            if (childBounds.right > maxWidth)
                maxWidth = childBounds.right;
            if (childBounds.top < minHeight)
                minHeight = childBounds.top;
            if (childBounds.bottom > maxHeight)
                maxHeight = childBounds.bottom;
        }

        // Spans the leftmost to the rightmost edge, e.g. children at 0..200 and 210..400 give 400.
        int toWidth = maxWidth-minWidth;

        setMeasuredDimension(toWidth, getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        LayoutManager layoutManager = getLayoutManager();
        // hide children that are not completely visible
        boolean hidChild = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The two true arguments require complete visibility and count a child ending exactly
            // on the edge as inside.
            if (!layoutManager.isViewPartiallyVisible(child, true, true)) {
                Rect visRect = new Rect(0,0,0,0);
                child.getGlobalVisibleRect(visRect);
                if (child.getVisibility() != View.GONE)
                    hidChild = true;
                child.setVisibility(View.GONE);
            }
        }
        setMeasuredDimensionFromChildren(widthSpec, heightSpec);
        // Only a child that became GONE in this pass triggers another layout, so repeated measures
        // stop once no new child is hidden.
        if (hidChild)
            requestLayout();
    }
}
