/*
 * Sends either alert form to the same endpoint through AppServerTask and replaces its Gson parsing
 * with org.json, so the answer stays an untyped object.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.ImpactAlertPhone;
import com.talvario.sdk.internal.types.ImpactAlertTag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an impact alert; the server's answer (which may confirm the crash) is kept as JSON.
 */
public class AppServerImpactAlertTask extends AppServerTask<Object, JSONObject> {

    public AppServerImpactAlertTask(Context context, ImpactAlertTag alert) {
        super(context, PassThruRequester.REQUEST_METHOD.POST, "/mobile/v3/impact_alert", alert, JSONObject.class);
    }

    public AppServerImpactAlertTask(Context context, ImpactAlertPhone alert) {
        super(context, PassThruRequester.REQUEST_METHOD.POST, "/mobile/v3/impact_alert", alert, JSONObject.class);
    }

    @Override
    protected JSONObject parse(String body) {
        try {
            // A null or empty body yields an empty object, so a 2xx with no content still
            // succeeds.
            return body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            // Rethrown unchecked, so AppServerTask.makeRequest reports LOCAL_FAILURE with code 0
            // and skips onSuccess.
            throw new IllegalStateException("impact response is not JSON", e);
        }
    }
}
