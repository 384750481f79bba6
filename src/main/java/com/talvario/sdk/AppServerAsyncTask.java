package com.talvario.sdk;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * One app server request run by the RemoteTaskScheduler: the request object is sent as JSON
 * (POST) and the body read as the response type. doInBackgroundEndCallback runs on the worker
 * thread once the response is read (e.g. to cache it), onPostExecuteCallback on the main thread
 * before the callback gets it.
 *
 * @param <P> request type
 * @param <R> response type
 */
public class AppServerAsyncTask<P, R extends AppServerResponse> {
    public enum HttpMethod {
        GET,
        POST
    }

    public final HttpMethod method;
    public final String path;
    public final P params;
    public final Type requestType;
    public final Type responseType;
    public final QueuedNetworkCallback<R> callback;
    public final String label;
    public final Model model;

    public AppServerAsyncTask(HttpMethod method, String path, P params, Type requestType, Type responseType,
                              QueuedNetworkCallback<R> callback, String label, Model model) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.requestType = requestType;
        this.responseType = responseType;
        this.callback = callback;
        this.label = label;
        this.model = model;
    }

    public void doInBackgroundEndCallback(R response) {
    }

    public void onPostExecuteCallback(R response) {
    }

    /**
     * Makes the request on the calling thread, never on the main thread. Always gives a response:
     * a failed one has isSuccess false, the HTTP status in httpCode (-1 when the server was not
     * reached) and the server's error in errorResult.
     */
    public R doInBackground() {
        Gson gson = model.getGson();
        PassThruRequester.REQUEST_METHOD requestMethod;
        String body = null;
        if (method == HttpMethod.POST) {
            requestMethod = PassThruRequester.REQUEST_METHOD.POST;
            body = params == null || requestType == null ? "{}" : gson.toJson(params, requestType);
        } else {
            requestMethod = PassThruRequester.REQUEST_METHOD.GET;
        }
        try {
            PassThruRequester.SynchronousResponse sr = PassThruRequester.get(model.getContext())
                    .synchronousRequest(requestMethod, path, null, null, body);
            if (sr == null) {
                return failure(gson, -1, null);
            }
            boolean ok = sr.httpCode >= 200 && sr.httpCode < 400;
            R response = null;
            if (ok) {
                try {
                    response = gson.fromJson(sr.response, responseType);
                } catch (JsonParseException e) {
                    CLog.e(label, "unreadable response", e);
                    return failure(gson, sr.httpCode, null);
                }
            }
            if (response == null) {
                response = gson.fromJson("{}", responseType);
            }
            response.isSuccess = ok;
            response.httpCode = sr.httpCode;
            response.rawBody = sr.response;
            response.setCached(sr.isCached);
            return response;
        } catch (AppServerResponseException e) {
            return failure(gson, e.httpCode, e);
        } catch (NetworkException e) {
            return failure(gson, e.httpCode, null);
        } catch (IOException e) {
            CLog.w(label, "request failed: " + e);
            return failure(gson, -1, null);
        } catch (Exception e) {
            CLog.e(label, "request failed", e);
            return failure(gson, -1, null);
        }
    }

    private R failure(Gson gson, int httpCode, AppServerResponseException error) {
        R response = gson.fromJson("{}", responseType);
        response.isSuccess = false;
        response.httpCode = httpCode;
        response.errorResult = error;
        return response;
    }

    @Override
    public String toString() {
        return label + " " + method + " " + path;
    }
}
