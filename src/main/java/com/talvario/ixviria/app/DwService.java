package com.talvario.ixviria.app;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.CmtServiceListener;

/**
 * The app's trip recording service: the SDK service with the app's notifications, which
 * DwServiceListener builds on the service notification channel.
 */
public class DwService extends CmtService {
    public static final String NOTIFICATION_CHANNEL_SERVICE = "DW_SERVICE_NOTIFICATION_CHANNEL";

    @Override
    protected CmtServiceListener createServiceListener() {
        return new DwServiceListener(this);
    }
}
