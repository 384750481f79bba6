/*
 * Sends GET and POST requests to app-server endpoints and turns their JSON replies into typed
 * responses. Endpoints are looked up by response class in a map, which the constructor fills from
 * EndpointSpec. The requester runs on the IO scheduler, and getPassthroughResultObserver parses
 * each reply with Gson before re-posting it, the error or the completion to the caller's Observer
 * on the main thread. create must run before get returns anything but null, and each call to
 * create replaces the shared instance. The raw string POST skips the lookup and the parsing.
 */
package com.talvario.ixviria.app;

import android.content.Context;

import com.talvario.ixviria.types.v2.AppServerResponseV2;
import com.talvario.ixviria.types.v2.GetPersonalInsightsResponse;
import com.talvario.ixviria.types.v2.GetScoreHistoryResponse;
import com.talvario.ixviria.types.v2.GetStreaksResponse;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class PassThroughManager {
    public static final String TAG = "PassThroughManager";
    /**
     * Replaced on each call to create; get returns null until create has run.
     */
    private static PassThroughManager mManager;
    private Context mAppContext;
    private PassThruRequester mPTRequestor;
    /**
     * Keyed by response class, so each class maps to exactly one endpoint: the last one
     * registered.
     */
    private HashMap<Class, EndpointConfiguration> mRequestHandlerMap;
    private Gson mGson;
    private Model mModel;

    private PassThroughManager(Model model, Context context) {
        mModel = model;
        // Only the application context is kept, so the manager does not hold on to an activity.
        mAppContext = context.getApplicationContext();
        mPTRequestor = new PassThruRequester(mAppContext);
        mRequestHandlerMap = new HashMap<Class, EndpointConfiguration>();
        registerDefaultRequestHanders();

        mGson = mModel.getGson();

    }

    public static PassThroughManager create(Model model, Context context) {

        mManager = new PassThroughManager(model, context);
        return mManager;
    }

    public static PassThroughManager get() {
        // this is like a singleton but is created by the IxviriaClient
        return mManager;
    }

    private <T extends AppServerResponseV2> Observer<String> getPassthroughResultObserver(final EndpointConfiguration endpoint, final Observer<T> finalObserver) {
        // this will get the string response -- we will then
        // post a conversion to the original Observer via an observable
        // we assume serial delivery of data after subscribe
        return new Observer<String>() {
            // Set by the first parse failure. After it, further items and the completion from
            // upstream are dropped, so finalObserver ends on the parse error.
            public boolean _wasErrorP = false;

            // The upstream subscription and those of the events posted to the main thread.
            // finalObserver gets it once, so disposing it also drops an event not yet delivered.
            private final CompositeDisposable _disposables = new CompositeDisposable();

            // Receives the events posted to the main thread and hands them to finalObserver, which
            // is subscribed only once, with _disposables.
            private final Observer<T> _forwarder = new Observer<T>() {
                @Override
                public void onSubscribe(Disposable d) {
                    _disposables.add(d);
                }

                @Override
                public void onNext(T t) {
                    finalObserver.onNext(t);
                }

                @Override
                public void onError(Throwable e) {
                    finalObserver.onError(e);
                }

                @Override
                public void onComplete() {
                    finalObserver.onComplete();
                }
            };

            @Override
            public void onComplete() {
                if (!_wasErrorP) {

                    ObservableOnSubscribe<T> completeWaterfall = new ObservableOnSubscribe<T>() {
                        @Override
                        public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                            if (!emitter.isDisposed()) {
                                emitter.onComplete();
                            } else {
                                CLog.d(TAG, "onComplete from [" + endpoint.getPath() + "] discarded due to observer disposed ");
                            }

                        }
                    };
                    // Each event is re-sent as its own one-shot Observable subscribed on the main
                    // thread, so finalObserver is called there. _forwarder adds that subscription
                    // to _disposables. A disposable added to an already disposed
                    // CompositeDisposable is disposed at once, so after the caller disposes, the
                    // emitter reports disposed and the event is logged and dropped.
                    Observable.create(completeWaterfall).subscribeOn(AndroidSchedulers.mainThread()).subscribe(_forwarder);
                }
            }

            @Override
            public void onError(Throwable e) {
                // some kind of error calling out -- pass it along
                onErrorExternal(e);
            }

            @Override
            public void onNext(String strResponse) {
                if (!_wasErrorP) {
                    try {

                        // Parses into the endpoint's response class and keeps the original text in
                        // rawBody. A failure to parse or to cast lands in the catch below.
                        AppServerResponseV2 response = (AppServerResponseV2) mGson.fromJson(strResponse, endpoint.getResponseClass());
                        response.rawBody = strResponse;
                        CLog.d(TAG, "Received: " + strResponse);
                        onNextExternal((T) response);

                    } catch (Exception e) {
                        // first parsing error in the data stops everything
                        _wasErrorP = true;
                        // The message includes the whole response body, followed by the parser's
                        // exception text.
                        onErrorExternal(new Exception("Failed to parse JSON response: [" + strResponse + "]" + e.toString()));

                    }

                }
            }

            @Override
            public void onSubscribe(Disposable d) {
                _disposables.add(d);
                // Upstream calls onSubscribe once, so finalObserver receives the composite exactly
                // once, before any event can reach it.
                finalObserver.onSubscribe(_disposables);
            }

            private void onErrorExternal(final Throwable e) {

                ObservableOnSubscribe<T> errorWaterfall = new ObservableOnSubscribe<T>() {
                    @Override
                    public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        } else {
                            CLog.d(TAG, "Error from [" + endpoint.getPath() + "] discarded due to observer disposed ");
                        }
                    }
                };
                Observable.create(errorWaterfall).subscribeOn(AndroidSchedulers.mainThread()).subscribe(_forwarder);
            }

            private void onNextExternal(final T response) {
                ObservableOnSubscribe<T> nextWaterfall = new ObservableOnSubscribe<T>() {
                    @Override
                    public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                        if (!emitter.isDisposed()) {
                            emitter.onNext(response);
                        } else {
                            CLog.d(TAG, "Response to [" + endpoint.getPath() + "] discarded due to observer disposed ");
                        }
                    }
                };
                Observable.create(nextWaterfall).subscribeOn(AndroidSchedulers.mainThread()).subscribe(_forwarder);
            }
        };
    }

    private void registerDefaultRequestHanders() {

        // Every EndpointSpec constant is registered, so its response class can be requested
        // without calling registerEndpoint.
        EndpointSpec endPoints[] = EndpointSpec.values();
        for (int i = 0; i < endPoints.length; i++) {
            registerEndpoint(endPoints[i].getConfiguration());
        }
    }

    public PassThruRequester getPassThruRequester() {
        return mPTRequestor;
    }

    public <T extends AppServerResponseV2> void postAppServerData(Class responseClass, String body, HashMap<String, String> queryOverrides, HashMap<String, String> headerOverRides, final Observer<T> observer) {


        // An unregistered class throws IllegalArgumentException before any request is made.
        EndpointConfiguration endpoint = mRequestHandlerMap.get(responseClass);

        if (endpoint == null) {
            throw new IllegalArgumentException("Unregistered pass through response class: " + responseClass.getName());
        }

        // Subscribing and observing both happen on IO; the switch to the main thread is done by
        // the result observer.
        mPTRequestor.post(endpoint.getPath(), queryOverrides, headerOverRides, body)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(getPassthroughResultObserver(endpoint, observer));


    }

    /**
     * An endpoint with an already registered response class replaces the earlier entry.
     */
    public void registerEndpoint(EndpointConfiguration endPoint) {
        mRequestHandlerMap.put(endPoint.getResponseClass(), endPoint);
    }

    public <T extends AppServerResponseV2> void requestAppServerData(Class responseClass, final Observer<T> observer) {
        // Passes null for both the query and the header overrides.
        requestAppServerData(responseClass, null, null, observer);
    }

    public <T extends AppServerResponseV2> void requestAppServerData(Class responseClass, HashMap<String, String> queryOverrides, HashMap<String, String> headerOverRides, final Observer<T> observer) {

        EndpointConfiguration endpoint = mRequestHandlerMap.get(responseClass);

        if (endpoint == null) {
            throw new IllegalArgumentException("Unregistered pass through response class: " + responseClass.getName());
        }

        mPTRequestor.get(endpoint.getPath(), queryOverrides, headerOverRides)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(getPassthroughResultObserver(endpoint, observer));
    }

    public <T extends AppServerResponseV2, V> void postAppServerData(Class responseClass, V body, HashMap<String, String> queryOverrides, HashMap<String, String> headerOverRides, final Observer<T> observer) {

        // Serialized with Gson by the body's runtime class, so a null body throws
        // NullPointerException before any request. A String body selects the String overload
        // instead and is sent unchanged rather than as a JSON string.
        String dataToSend = mGson.toJson(body, body.getClass());
        postAppServerData(responseClass, dataToSend, queryOverrides, headerOverRides, observer);

    }

    public <T extends AppServerResponseV2> void requestAppServerData(EndpointSpec en, final Observer<T> observer) {
        // Goes through the class map, so an endpoint registered later for the same response class
        // is the one used.
        requestAppServerData(en.getResponseClass(), observer);
    }

    /**
     * Gives the raw response text to the observer on the main thread, with no endpoint lookup and
     * no JSON parsing.
     */
    public void postAppServerData(String endPoint, String body, HashMap<String, String> queryOverrides, HashMap<String, String> headerOverRides, final Observer<String> observer) {
        // raw post
        mPTRequestor.post(endPoint, queryOverrides, headerOverRides, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

    }

    public static class EndpointConfiguration {
        private Class _responseClass;
        private String _endPointPath;
        private HashMap<String, String> _defaultQueryParams;
        private HashMap<String, String> _defaultRequestHeaders;

        /**
         * With this constructor the default query parameters and headers stay null.
         */
        public EndpointConfiguration(String path, Class responseClass) {
            _responseClass = responseClass;
            _endPointPath = path;
        }

        public EndpointConfiguration(String path, Class responseClass, HashMap<String, String> queryOverrides, HashMap<String, String> headerOverRides) {
            _responseClass = responseClass;
            _endPointPath = path;
            _defaultQueryParams = queryOverrides;
            _defaultRequestHeaders = headerOverRides;
        }

        public HashMap<String, String> getDefaultQueryParams() {
            return _defaultQueryParams;
        }

        public HashMap<String, String> getDefaultRequestHeaders() {
            return _defaultRequestHeaders;
        }

        public String getPath() {
            return _endPointPath;
        }

        public Class getResponseClass() {
            return _responseClass;
        }
    }

    /**
     * Built-in endpoints, each with its path and the class its JSON reply is parsed into. Every
     * constant uses the two-argument constructor, so their default parameters and headers are
     * null.
     */
    public enum EndpointSpec {
        STREAKS("/mobile/v3/get_streaks", GetStreaksResponse.class),
        TRENDS("/mobile/v3/get_score_history", GetScoreHistoryResponse.class),
        PERSONALINSIGHTS("/mobile/v3/get_personal_insights_data", GetPersonalInsightsResponse.class);

        private Class responseClass;
        private String endpoint;
        private HashMap<String, String> defaultRequestHeaders;
        private HashMap<String, String> defaultQueryParams;

        EndpointSpec(String endPointUrl, Class responseClass, HashMap<String, String> queryParams, HashMap<String, String> headers) {
            this.responseClass = responseClass;
            this.endpoint = endPointUrl;
            this.defaultQueryParams = queryParams;
            this.defaultRequestHeaders = headers;
        }

        EndpointSpec(String endPointUrl, Class responseClass) {

            this.responseClass = responseClass;
            this.endpoint = endPointUrl;

        }

        public EndpointConfiguration getConfiguration() {

            // Returns a new configuration on each call.
            return new EndpointConfiguration(endpoint, responseClass, defaultQueryParams, defaultRequestHeaders);
        }

        public String getPath() {
            return endpoint;
        }

        public Class getResponseClass() {
            return responseClass;
        }


    }
}
