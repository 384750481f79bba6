package com.talvario.ixviria.app;

import android.view.View;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.MapFeedbackMarker;
import com.google.android.gms.maps.model.Marker;

public class TripDetailActivity$LoadMapTask$2$1 implements View.OnClickListener {
    public final TripDetailActivity$LoadMapTask$2 this$2;
    public final Marker val$marker;

    public TripDetailActivity$LoadMapTask$2$1(TripDetailActivity$LoadMapTask$2 adapter, Marker marker) {
        this$2 = adapter;
        val$marker = marker;
    }

    /**
     * Feedback opens only while the activity is in the foreground; otherwise the tap is just
     * logged. The marker data is stored before showFeedbackDialog runs.
     */
    @Override
    public void onClick(View view) {
        TripDetailActivity activity = this$2.this$1.this$0;
        if (activity.mIsForeground) {
            activity.mapFeedbackMarker = new MapFeedbackMarker(val$marker.a().a, val$marker.a().b_4, val$marker.c(), val$marker.b());
            this$2.this$1.this$0.showFeedbackDialog();
        } else {
            CLog.e("TripDetailActivity", "Cannot launch MapFeedbackFragment when not in foreground");
        }
    }
}
