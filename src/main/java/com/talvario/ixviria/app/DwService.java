/*
 * Ties the service lifecycle to the SDK controller. onCreate initialises the SDK, then the base
 * service, then builds the controller from the base's listener. Each later callback is forwarded
 * to that controller. START_STICKY has the system recreate the service after it is killed.
 */
package com.talvario.ixviria.app;

import android.content.Intent;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.CmtServiceController;
import com.talvario.sdk.CmtServiceListener;
import com.talvario.sdk.Sdk;

/**
 * The app's trip recording service: the SDK's service with the app's notification texts
 * (DwServiceListener), hosting the SDK's CmtServiceController.
 */
public class DwService extends CmtService {
    public static final String NOTIFICATION_CHANNEL_SERVICE = "dw_service";
    private static final String TAG = "DwService";

    private CmtServiceController controller;

    @Override
    protected CmtServiceListener createServiceListener() {
        return new DwServiceListener(this);
    }

    @Override
    public void onCreate() {
        // Sdk.init runs before super.onCreate, so the SDK is set up before the base service
        // starts.
        Sdk.init(this, TAG);
        super.onCreate();
        controller = CmtServiceController.create(this, getServiceListener());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        controller.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        controller.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        // The controller is shut down before the base service is torn down, the reverse of the
        // order used in onCreate.
        controller.shutdown();
        super.onDestroy();
    }
}
