/*
 * Relies wholly on AppServerTask: the alert is serialized with its shared Gson, and the answer is
 * parsed as a plain AppServerResponse.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.types.AppServerResponse;

/**
 * Posts a stolen-vehicle-recovery beacon alert.
 */
public class AppServerSVRTask extends AppServerTask<SvrAlert, AppServerResponse> {

    public AppServerSVRTask(Context context, SvrAlert alert) {
        super(context, PassThruRequester.REQUEST_METHOD.POST, "/mobile/v3/svr_alert", alert, AppServerResponse.class);
    }
}
