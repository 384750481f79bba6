/*
 * Global layout callback that copies the transparent layer's current width and height into the
 * trip detail activity's mWidth and mHeight fields.
 */
package app.listeners;

import android.view.ViewTreeObserver;

import com.talvario.ixviria.app.TripDetailActivity;

public final class TripDetailLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final TripDetailActivity activity;

    public TripDetailLayoutListener(final TripDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        TripDetailActivity activity = this.activity;
        // Runs on every layout pass while it is registered, so the fields follow the latest size;
        // before the first layout both read 0.
        activity.mWidth = activity.mTransparentLayer.getWidth();
        activity.mHeight = activity.mTransparentLayer.getHeight();
    }
}
