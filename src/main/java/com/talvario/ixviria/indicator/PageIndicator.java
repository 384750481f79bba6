package com.talvario.ixviria.indicator;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that shows which page of a ViewPager is current. Page listeners are registered through
 * the indicator, which is the pager's own listener.
 */
public interface PageIndicator {
    void setViewPager(ViewPager view);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
