/*
 * Builds and shares an image of the trip once the map snapshot is ready. The toolbar is drawn at
 * the top with the map below it. Depending on interactive mode and scoring, overlay views from the
 * activity are then drawn over the map area. After the activity leaves interactive mode, share
 * receives the composite along with the marketing title, URL and text.
 */
package com.talvario.ixviria.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.MarketingMaterial;
import com.google.android.gms.maps.GoogleMap;

public class TripShareSnapshotCallback implements GoogleMap.SnapshotReadyCallback {
    public final TripDetailActivity activity;

    public TripShareSnapshotCallback(TripDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSnapshotReady(Bitmap snapshot) {
        int width = snapshot.getWidth();
        Bitmap takeViewScreenshot = activity.takeViewScreenshot(activity.findViewById(R.id.toolbar));
        // Canvas height is the map plus the toolbar, so a 1000 px map and a 150 px toolbar give
        // 1150 px; the width comes from the map alone.
        int height = snapshot.getHeight() + takeViewScreenshot.getHeight();
        Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        canvas.drawBitmap(takeViewScreenshot, 0.0f, 0.0f, null);
        canvas.drawBitmap(snapshot, 0.0f, takeViewScreenshot.getHeight(), null);
        if (activity.mIsInteractiveMode) {
            if (activity.mIsScored) {
                Bitmap takeViewScreenshot2 = activity.takeViewScreenshot(activity.findViewById(R.id.driveEventInfoContainer));
                // The overlay is aligned to the bottom edge: with those sizes, a 200 px overlay
                // starts at 150 + 1000 - 200 = 950 and ends at the bottom of the canvas.
                canvas.drawBitmap(takeViewScreenshot2, 0.0f, (takeViewScreenshot.getHeight() + snapshot.getHeight()) - takeViewScreenshot2.getHeight(), null);
            }
        } else {
            // Outside interactive mode the summary sits directly under the toolbar, over the top
            // of the map.
            Bitmap takeViewScreenshot3 = activity.takeViewScreenshot(activity.findViewById(R.id.mapTripSummaryContainer));
            canvas.drawBitmap(takeViewScreenshot3, 0.0f, takeViewScreenshot.getHeight(), null);
            if (activity.mIsScored) {
                Bitmap takeViewScreenshot4 = activity.takeViewScreenshot(activity.findViewById(R.id.mapFooterAnimated));
                canvas.drawBitmap(takeViewScreenshot4, 0.0f, (takeViewScreenshot.getHeight() + snapshot.getHeight()) - takeViewScreenshot4.getHeight(), null);
            }
        }
        activity.stopInteractiveMode();
        MarketingMaterial resolve = activity.mMarketing.resolve("SHARE_TITLE_MAP");
        MarketingMaterial resolve2 = activity.mMarketing.resolve("SHARE_URL");
        MarketingMaterial resolve3 = activity.mMarketing.resolve("SHARE_TEXT_MAP");
        // Marketing entries that do not resolve are passed as empty strings.
        activity.share(resolve == null ? "" : resolve.text, resolve2 == null ? "" : resolve2.text, resolve3 == null ? "" : resolve3.text, screenshot);
    }
}
