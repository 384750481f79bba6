package com.talvario.sdk;

import android.content.Context;

/**
 * After a restart: a trip the process died in is resumed or closed, and tick files left waiting
 * are queued for upload.
 */
public class TripFinalizer {

    private static TripFinalizer instance;

    private final Context context;

    private TripFinalizer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TripFinalizer getInstance(Context context) {
        if (instance == null) {
            instance = new TripFinalizer(context);
        }
        return instance;
    }

    public void finalizePending() {
        InterruptedTripManager.getInstance(context).resumeInterruptedTrip();
        TickUploader uploader = TickUploader.get(context);
        if (uploader.getUploadFileCount() > 0) {
            uploader.scheduleTripUpload(true);
        }
    }
}
