package com.talvario.ixviria.adapters;

/**
 * One FAQ row: its title, its icon, and the marketing-materials handle of its answer.
 */
public class FaqItem {
    public String title;
    public int iconResId;
    public String handle;

    public FaqItem(String title, int iconResId, String handle) {
        this.title = title;
        this.iconResId = iconResId;
        this.handle = handle;
    }
}
