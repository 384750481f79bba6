/*
 * Completes a backend call by filling in a pre-built response object. Success marks it successful
 * with code 200. An error copies an HTTP code from the exception, or -1 when there is none. Either
 * way the response goes to the optional callback on the main thread and is posted to the shared
 * bus.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.QueuedNetworkCallback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Use to listen for the response to a backend call.
 * @param <T> Type of response.
 */
public class BusResponseObserver<T extends AppServerResponse> implements Observer<T> {
    /**
     * On error this same object is filled in and delivered; onNext delivers the emitted object
     * instead.
     */
    public final T response;
    public final QueuedNetworkCallback<T> callback;
    public final String tag;

    public BusResponseObserver(String tag, T response, QueuedNetworkCallback<T> callback) {
        this.tag = tag;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        CLog.v(tag, "onComplete");
    }

    @Override
    public void onError(Throwable e) {
        CLog.v(tag, tag + " onError " + e);
        if (e instanceof AppServerResponseException) {
            AppServerResponseException ase = (AppServerResponseException)e;
            response.httpCode = ase.httpCode;
            // Only server-response errors record errorResult and clear isSuccess; a
            // NetworkException sets just the HTTP code.
            response.errorResult = (AppServerResponseException)e;
            response.isSuccess = false;
            postToCallback(response);
        } else if (e instanceof NetworkException) {
            response.httpCode = ((NetworkException)e).httpCode;
            postToCallback(response);
        } else {
            // -1 marks a failure that carried no HTTP code.
            response.httpCode = -1;
            postToCallback(response);
        }

        // also post the response on the bus
        BusProvider.getInstance().post(response);
    }

    @Override
    public void onSubscribe(Disposable d) {
        CLog.v(tag, tag + " onSubscribe");
    }

    public void postToCallback(final T response) {
        if (callback != null) {
            // Off the main thread the callback is posted to the main looper, so it runs on the
            // main thread in both branches.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.post(response);
                    }
                });
            } else {
                callback.post(response);
            }
        }
    }

    @Override
    public void onNext(T response) {
        // Success fields are set here regardless of what the response itself contains.
        response.isSuccess = true;
        response.httpCode = 200;

        postToCallback(response);

        // also post the response on the bus
        BusProvider.getInstance().post(response);
        CLog.v(tag, tag + " onNext " + response);
    }
}
