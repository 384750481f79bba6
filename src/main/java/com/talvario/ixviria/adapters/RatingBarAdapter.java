package com.talvario.ixviria.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;

/**
 * Shows a badge's progress as a rating image: the empty image, filled from the start edge in the
 * accent colour for the share of progress made (0 to 100).
 */
public class RatingBarAdapter {
    private final Context context;
    private final int emptyResId;

    public RatingBarAdapter(Context context, int emptyResId) {
        this.context = context;
        this.emptyResId = emptyResId;
    }

    public void setProgress(int progress, ImageView view) {
        int percent = Math.max(0, Math.min(100, progress));
        Drawable empty = ContextCompat.getDrawable(context, emptyResId);
        Drawable filled = ContextCompat.getDrawable(context, emptyResId).mutate();
        filled.setColorFilter(ContextCompat.getColor(context, R.color.tool_bar), PorterDuff.Mode.SRC_IN);
        ClipDrawable clip = new ClipDrawable(filled, Gravity.START, ClipDrawable.HORIZONTAL);
        // A ClipDrawable shows level / 10000 of its width.
        clip.setLevel(percent * 100);
        view.setImageDrawable(new LayerDrawable(new Drawable[]{empty, clip}));
        view.setContentDescription(percent + "%");
    }
}
