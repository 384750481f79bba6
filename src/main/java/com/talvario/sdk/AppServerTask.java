package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.GsonHelper;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * One blocking request to the SDK server for code already on a background thread (workers,
 * handler threads): makeRequest sends the body as JSON, keeps the HTTP code and the parsed answer,
 * and says how it ended.
 */
public abstract class AppServerTask<P, R> {

    private final Context context;
    private final PassThruRequester.REQUEST_METHOD method;
    private final String path;
    private final P body;
    private final Type responseType;
    private int code;
    private R response;
    private String responseBody;

    protected AppServerTask(Context context, PassThruRequester.REQUEST_METHOD method, String path, P body, Type responseType) {
        this.context = context.getApplicationContext();
        this.method = method;
        this.path = path;
        this.body = body;
        this.responseType = responseType;
    }

    public NetworkResultStatus makeRequest() {
        String json = body == null ? null : GsonHelper.getGson().toJson(body);
        try {
            PassThruRequester.SynchronousResponse r = PassThruRequester.get(context)
                    .synchronousRequest(method, path, null, null, json);
            code = r.httpCode;
            responseBody = r.response;
            if (code < 200 || code >= 300) {
                CLog.w(getClass().getSimpleName(), path + " answered " + code);
                return NetworkResultStatus.NETWORK_FAILURE;
            }
            response = parse(responseBody);
            onSuccess(response);
            return NetworkResultStatus.SUCCESS;
        } catch (NetworkException e) {
            code = e.httpCode;
            CLog.w(getClass().getSimpleName(), path + " rejected " + code);
            return NetworkResultStatus.NETWORK_FAILURE;
        } catch (IOException e) {
            code = 0;
            CLog.w(getClass().getSimpleName(), path + " not reachable: " + e.getMessage());
            return NetworkResultStatus.NETWORK_FAILURE;
        } catch (Exception e) {
            code = 0;
            CLog.e(getClass().getSimpleName(), path + " failed", e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    protected R parse(String body) {
        return GsonHelper.getGson().fromJson(body, responseType);
    }

    /**
     * Runs on the calling thread with the parsed answer of a 2xx response.
     */
    protected void onSuccess(R response) {
    }

    protected Context getContext() {
        return context;
    }

    /**
     * The HTTP code, or 0 when no answer came.
     */
    public int getCode() {
        return code;
    }

    public R getResponse() {
        return response;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
