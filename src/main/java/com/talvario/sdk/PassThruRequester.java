/*
 * Sends HTTP requests through one shared OkHttp client with a disk cache and exposes them as
 * RxJava streams of raw body strings. For GET, executeRequest first asks only the cache and emits
 * any cached body. When the circuit breaker allows, it then goes to the network and emits that
 * body only if it differs, so subscribers may see one or two bodies. Typed POST bodies are
 * serialized on an io thread and handed to ChainedPostObserver, which calls invokeRequest;
 * ResponseParsingObserver parses results and delivers them on a scheduler chosen on the calling
 * thread. synchronousRequest repeats the cache-then-network steps inline, without the circuit
 * breaker.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorInfo;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.NetworkRequestEvent;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.common.resources.util.MessageBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * this class is used to make network requests to the back end and then
 * deserialize the JSON responses. It does so off the UI thread.
 *
 * Internally it uses okhttp to make network requests. It looks up the base url
 * to use as well as api key, device id, etc from the Configuration object --
 * callers don't need to worry about them.
 */
public class PassThruRequester {

  /**
   * Content type for every body applyMethod creates: the string is sent as JSON with a utf-8
   * charset.
   */
  private final static MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
  /**
   * Lazily created by get(Context); the public constructors can still make other instances, and
   * all of them share the static httpClient.
   */
  private static PassThruRequester instance;
  private int requestCount = 0;

  /**
   * Maximum staleness, in days, accepted by the cache-only GET step; 3 unless a constructor passes
   * another value.
   */
  private final int cacheDays;
  /**
   * Disk cache size in megabytes; only the instance that first builds the shared client uses it.
   */
  private final int cacheSizeMb;

  /**
   * Creates the instance on the first call, using that call's context and the defaults of 3 days
   * and 10 MB; the context passed on later calls is ignored. synchronized keeps two threads from
   * each creating one.
   */
  public static synchronized PassThruRequester get(Context c) {
    if (instance == null) {
      instance = new PassThruRequester(c);
    }
    return instance;
  }

  // flush the OkHttp cache
  public void clearHttpCache() throws IOException {
    // May build the client first. The cache is null only when building the cached client failed
    // and the plain fallback client was kept, so eviction is then skipped.
    Cache cache = getHttpClient().cache();
    if (cache != null) {
      cache.evictAll();
    }
  }

  /**
   * Result of synchronousRequest: the body text, whether it came from the cache-only request, and
   * that response's HTTP status.
   */
  public static class SynchronousResponse {
    public final String response;
    public final boolean isCached;
    public final int httpCode;

    private SynchronousResponse(String response, boolean isCached, int httpCode) {
      this.response = response;
      this.isCached = isCached;
      this.httpCode = httpCode;
    }

    public static SynchronousResponse create(String response, boolean isCached, int httpCode) {
      return new SynchronousResponse(response, isCached, httpCode);
    }
  }

  /**
   * HTTP verbs the requester can send, each paired with the status code treated as its success:
   * 200 for GET, PUT and PATCH, 201 for POST and 204 for DELETE.
   */
  public enum REQUEST_METHOD {
    GET(HttpURLConnection.HTTP_OK),
    POST(HttpURLConnection.HTTP_CREATED),
    PUT(HttpURLConnection.HTTP_OK),
    PATCH(HttpURLConnection.HTTP_OK),
    DELETE(HttpURLConnection.HTTP_NO_CONTENT);

    public int successResponse;

    REQUEST_METHOD(int successResponse) {
      this.successResponse = successResponse;
    }

    public int getSuccessHttpResponseCode() {
      return successResponse;
    }


  }

  /**
   * Result of parsePath: the path without its leading slash or inline query, plus the query
   * parameters taken from it.
   */
  public static class PathSpec {
    public String path;
    public Map<String, String> queryParams;
  }

  /**
   * Counts calls to logCacheStats so cache statistics are logged on every tenth request.
   */
  private int taskCount = 0;

  /**
   * Receives one NetworkRequestEvent for each request that got a response. As a PublishSubject it
   * reaches only subscribers present when the request finishes, and it calls them on the thread
   * that ran the request.
   */
  private final PublishSubject<NetworkRequestEvent> eventSubject = PublishSubject.create();
  private final Context context;
  private final Configuration configuration;
  private final InternalConfiguration internalConfiguration;

  /**
   * Shared by every instance and created once under clientLock, so its cache directory, size and
   * socket setup come from the first instance that needs it.
   */
  private static OkHttpClient httpClient;
  private static final Object clientLock = new Object();

  /**
   * Uses the app-wide configuration with the default 3-day staleness and 10 MB cache.
   */
  public PassThruRequester(Context context) {
    this(context, AppConfiguration.getConfiguration(context), 3, 10);
  }

  public PassThruRequester(Context context, Configuration configuration) {
    this(context, configuration, 3, 10);
  }

  public PassThruRequester(Context context,int cacheDays, int cacheSizeMb) {
    this(context, AppConfiguration.getConfiguration(context), cacheDays ,cacheSizeMb);
  }

  /**
   * Every other constructor ends here; the InternalConfiguration looked up here controls logging
   * and the circuit breaker for this instance.
   */
  public PassThruRequester(Context context, Configuration configuration, int cacheDays, int cacheSizeMb) {
    this.context = context;
    this.configuration = configuration;
    this.internalConfiguration = InternalConfiguration.get(context);
    this.cacheDays = cacheDays;
    this.cacheSizeMb = cacheSizeMb;
  }


  /**
   * Convenience POST with the default Gson and no query parameters or extra headers; runOnMain is
   * null, so the calling thread picks the delivery scheduler.
   */
  public <S, T extends AppServerResponse> void post(String path, S obj, Type requestBodyType,
                                                    Type responseBodyType, Observer<T> subscriber) {
    post(path, null, obj, requestBodyType, null, null, responseBodyType, subscriber, null);
  }

  /**
   * use this method to make a POST request to the back end, serializing an
   * arbitrary object into JSON
   *
   * the POST is made on a background thread and the response is deserialized
   * on a background thread. The subscriber is invoked on the scheduler chosen
   * by runOnMain
   *
   * @param path the endpoint to invoke
   * @param body the object serialized into the JSON body of the Http POST
   * @param subscriber the subscriber to get the response
   * @param runOnMain true for the main thread, false for a background thread,
   *                  null for the main thread only when called from it
   */
  public <S, T extends AppServerResponse> void post(String path, Gson gson, S body, Type requestBodyType,
                                                    Map<String, String> queryParams,
                                                    Map<String, String> headers,
                                                    Type responseBodyType, Observer<T> subscriber, Boolean runOnMain) {

    // Resolved now, on the calling thread, because resolveScheduler checks the current Looper;
    // after the hop to io it would always pick io.
    Scheduler scheduler = resolveScheduler(runOnMain);

    Observable<String> oStr = Observable.create(new ObservableOnSubscribe<String>() {
      @Override
      public void subscribe(ObservableEmitter<String> emitter) {
        ObservableEmitter<String> rea = emitter;
        String stringBody = null;
        try {
          // A null body or type sends an empty JSON object. A String body passes through
          // unchanged, because Gson would otherwise encode it as a quoted JSON string.
          if (body == null || requestBodyType == null) {
            stringBody = "{}";
          } else if (requestBodyType.equals(String.class)) {
            stringBody = (String) body;
          } else {
            Gson serializer = gson == null ? GsonHelper.getGson() : gson;
            stringBody = serializer.toJson(body, requestBodyType);
          }
          rea.onNext(stringBody);
          rea.onComplete();
        } catch (Exception e) {
          if (!rea.isDisposed()) {
            if (!rea.tryOnError(e)) {
              RxJavaPlugins.onError(e);
            }
          } else {
            CLog.w("PassThru", "POST but no active subscriber");
          }
        }
      }
    });

    // Serialization and the POST it triggers both run on io threads, so the calling thread returns
    // at once.
    Observable<String> observable = oStr.observeOn(Schedulers.io()).subscribeOn(Schedulers.io());
    observable.subscribe(new ChainedPostObserver(this, path, queryParams, headers, responseBodyType, gson, subscriber, scheduler));

  }

  /**
   * Cold POST: nothing is sent until subscription, and then on the subscribing thread. With no
   * cache step, a success emits the network body once and completes.
   */
  public Observable<String> post(final String path, final Map<String, String> queryParams, final Map<String, String> headers, final String body) {
    ObservableOnSubscribe cb = new ObservableOnSubscribe<String>() {
      @Override
      public void subscribe(ObservableEmitter<String> q) throws Exception {
        try {
          // Every failure, including an error status thrown by executeRequest, is delivered as
          // onError. The global handler gets it only when the emitter has already terminated, and
          // a disposed emitter only logs it; the GET and request forms below follow the same rule.
          invokeRequest(REQUEST_METHOD.POST, q, path, queryParams, headers, body);
        } catch (Exception e) {
          ObservableEmitter<String> emitter = q;
          if (!emitter.isDisposed()) {
            if (!emitter.tryOnError(e)) {
              RxJavaPlugins.onError(e);
            }
          } else {
            CLog.e("PassThru", "Exceptions from passthrurequester on POST but no active subscriber", e);
          }
        }
      }
    };
    return Observable.create(cb);

  }

  /**
   * GET with the default Gson and no query parameters or headers; the delivery scheduler follows
   * the calling thread.
   */
  public <T extends AppServerResponse> void get(String path, Type responseType, Observer<T> subscriber) {
    get(path, null, null, null, responseType, subscriber, null);
  }

  /**
   * The raw stream runs on io. Each body it emits, the cached one and then a different network
   * one, is parsed and delivered to subscriber on the resolved scheduler.
   */
  public <T extends AppServerResponse> void get(String path, Map<String, String> queryParams, Map<String, String> headers,
                                                Gson gson, Type responseType, Observer<T> subscriber, Boolean runOnMain) {
    Scheduler scheduler = resolveScheduler(runOnMain);

    get(path, queryParams, headers)
            .observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(createObserver(path, responseType, gson, subscriber, scheduler));

  }

  /**
   * Cold stream of raw GET bodies: zero, one or two onNext calls (cached body, then a differing
   * network body), followed by onComplete or onError.
   */
  public Observable<String> get(final String path, final Map<String, String> queryParams, final Map<String, String> headers) {
    ObservableOnSubscribe ca = new ObservableOnSubscribe<String>() {
      @Override
      public void subscribe(ObservableEmitter<String> q) throws Exception {
        try {
          invokeRequest(REQUEST_METHOD.GET, q, path, queryParams, headers, null);
        } catch (Exception e) {
          ObservableEmitter<String> emitter = q;
          if (!emitter.isDisposed()) {
            if (!emitter.tryOnError(e)) {
              RxJavaPlugins.onError(e);
            }
          } else {
            CLog.e("PassThru", "Exceptions from passthrurequester on GET but no active subscriber", e);
          }
        }
      }
    };
    return Observable.create(ca);
  }

  /**
   * Accepts any verb; only GET takes the cache-only step in executeRequest, and the other verbs go
   * straight to the network.
   */
  public Observable<String> request(final REQUEST_METHOD method, final String path, final Map<String, String> queryParams, final Map<String, String> headers, final String body) {
    ObservableOnSubscribe cc = new ObservableOnSubscribe<String>() {
      @Override
      public void subscribe(ObservableEmitter<String> q) throws Exception {
        try {
          invokeRequest(method, q, path, queryParams, headers, body);
        } catch (Exception e) {
          ObservableEmitter<String> emitter = q;
          if (!emitter.isDisposed()) {
            if (!emitter.tryOnError(e)) {
              RxJavaPlugins.onError(e);
            }
          } else {
            CLog.e("PassThru", "Exceptions from passthrurequester from " + method + " but no active subscriber", e);
          }
        }
      }
    };
    return Observable.create(cc);
  }

  /**
   * null picks main when called on the main thread and io otherwise; true forces main and false
   * forces io.
   */
  private Scheduler resolveScheduler(Boolean runOnMain) {
    if (null == runOnMain) {
      // default
      return Looper.myLooper() == Looper.getMainLooper() ? AndroidSchedulers.mainThread() : Schedulers.io();
    } else if (runOnMain.booleanValue()) {
      return AndroidSchedulers.mainThread();
    } else {
      return Schedulers.io();
    }
  }

  /**
   * Each call builds a fresh ResponseParsingObserver bound to this response type, Gson and
   * delivery scheduler.
   */
  private <T extends AppServerResponse> Observer<String> createObserver(String path, Type responseBodyType, Gson gson,
                                                                 Observer<T> subscriber, Scheduler scheduler) {
    return new ResponseParsingObserver(this, gson, responseBodyType, scheduler, subscriber);
  }

  /**
   * Static package-level route that lets ChainedPostObserver get the same parsing observer that
   * get uses.
   */
  static Observer createObserverFor(PassThruRequester instance, String path, Type responseBodyType, Gson gson, Observer subscriber, Scheduler scheduler) {
    return instance.createObserver(path, responseBodyType, gson, subscriber, scheduler);
  }

  /**
   * Package-level entry used by PostRetryOnSubscribe; it only delegates to executeRequest.
   */
  void invokeRequest(REQUEST_METHOD method, ObservableEmitter<String> emitter, String path, Map<String, String> queryParams, Map<String, String> headers, String body) throws Exception {
    this.executeRequest(method, emitter, path, queryParams, headers, body);
  }

  /**
   * Runs one request synchronously on the current thread and feeds the emitter. Error statuses and
   * an open circuit are thrown, so the caller's wrapper must turn them into onError. An
   * IOException after a cached body was emitted ends the stream normally instead.
   */
  private void executeRequest(REQUEST_METHOD method,
                      ObservableEmitter<String> emitter,
                      String path,
                      Map<String, String> queryParams,
                      Map<String, String> headers,
                      String body) throws Exception {
    Response response = null;
    Response networkResponse = null;
    requestCount++;

    // set once the cached body has been handed to the emitter
    boolean cacheEmitted = false;

    try {
      OkHttpClient client = getHttpClient();
      logCacheStats( client );

      String cacheBody = null;
      if (method == REQUEST_METHOD.GET) {
        // the first request goes through the HTTP cache

        Request.Builder okRequest = buildRequest(path, queryParams, headers);
        // onlyIfCached makes OkHttp answer from disk without using the network, returning 504 when
        // nothing usable is stored; maxStale accepts entries up to cacheDays past expiry, 3 days
        // by default.
        CacheControl.Builder cc = new CacheControl.Builder();
        cc.onlyIfCached();
        cc.maxStale(cacheDays, java.util.concurrent.TimeUnit.DAYS);
        okRequest.cacheControl(cc.build());
        applyMethod(method, okRequest, body);
        Request request = okRequest.build();

        if (internalConfiguration.isFullHttpHeaderLoggingEnabled()) {
          CLog.di("PassThru", "request", "Making HTTP request: " + HttpUtils.prettyPrint(request, body, internalConfiguration.isFullHttpBodyLoggingEnabled()));
        }
        Call okCall = client.newCall(request);
        response = okCall.execute();
        // Only a usable cached entry is emitted; a 504 from the cache-only call falls through to
        // the network step without any onNext.
        if (response.isSuccessful()) {
          // A disposed subscriber ends the work here, before any network call; finally still
          // closes the cached body and publishes its event.
          if (emitter.isDisposed()) {
            return;
          }
          cacheBody = response.body().string();
          if (internalConfiguration.isFullHttpBodyLoggingEnabled()) {
            CLog.di("PassThru", "response", "Receiving HTTP response: " + HttpUtils.prettyPrint(response, cacheBody));
          }
          emitter.onNext(cacheBody);
          cacheEmitted = true;
        }
      }

      // Checked for every verb: while the circuit is open no network request is made, and the
      // subscriber gets a synthetic 500 error after any cached body.
      if (CircuitBreaker.get(internalConfiguration).isCircuitClosed()) {

        Request.Builder okRequest = buildRequest(path, queryParams, headers);
        applyMethod(method, okRequest, body);
        Request request = okRequest.build();

        if (internalConfiguration.isFullHttpHeaderLoggingEnabled()) {
          CLog.di("PassThru", "request", "Making HTTP request: " + HttpUtils.prettyPrint(request, body, internalConfiguration.isFullHttpBodyLoggingEnabled()));
        }
        Call okCall = client.newCall(request);

        networkResponse = okCall.execute();

        // Statuses below 200 or from 400 up are errors; e.g. 404 and 503 take this branch, while
        // 204 does not.
        if (networkResponse.code() < 200 || networkResponse.code() >= 400) {

          NetworkException ase;
          // http error
          try {
            // The body is parsed into the app server error type. An empty or non-JSON body, or a
            // null result whose httpCode cannot be set, falls back to a NetworkException carrying
            // only the status code.
            String errorBody = networkResponse.body().string();
            ase = GsonHelper.getGson().fromJson(errorBody, AppServerResponseException.class);
            ase.httpCode = networkResponse.code();
          } catch (Exception e) {
            // fallback
            ase = new NetworkException(networkResponse.code());
          }
          // The breaker is told the status before the throw, just as successful statuses are
          // reported below.
          CircuitBreaker.get(internalConfiguration).onServerRequestComplete(networkResponse.code());
          throw ase;
        } else {
          ObservableEmitter<String> rea = emitter;
          if (!rea.isDisposed()) {
            String body2 = networkResponse.body().string();
            if (internalConfiguration.isFullHttpBodyLoggingEnabled()) {
              CLog.di("PassThru", "response", "Receiving HTTP response: " + HttpUtils.prettyPrint(networkResponse, body2));
            }
            // For GET, the network body is emitted only when it differs from the cached one
            // already sent, so unchanged data reaches the subscriber once. For other verbs
            // cacheBody is null, so the body is always emitted.
            if (!body2.equals(cacheBody)) {
              rea.onNext(body2);
            }
            // Completion follows even when the body was suppressed as equal to the cached one.
            rea.onComplete();
          }

          CircuitBreaker.get(internalConfiguration).onServerRequestComplete(networkResponse.code());
        }
      } else {
        // No response right now.  CircuitBreaker decided not to try it.
        throw new AppServerResponseException(500, AppServerErrorCode.INTERNAL_ERROR,
                new AppServerErrorInfo(), "Internal Server Error", "");

      }

    } catch (IOException e) {
      // A network failure after a cached body went out becomes a normal completion, so the
      // subscriber keeps the cached data; without a cached body, the exception goes to the
      // caller's wrapper.
      if (cacheEmitted) {
        Log.w("PassThru", "ignoring because cache OK " + e.toString());
        ObservableEmitter<String> rea = emitter;
        if (!rea.isDisposed()) {
          rea.onComplete();
        }
      } else {
        throw e;
      }
    } finally {
      // The cache-only response is always closed here; its body was read only when it succeeded.
      if (null != response && null != response.body()) {
        response.body().close();
      }
      // The event describes the network response when there was one, otherwise the cache-only
      // response, so each request publishes at most one event.
      if (null != networkResponse) {
        final NetworkRequestEvent networkEvent = new NetworkRequestEvent(networkResponse, path);
        eventSubject.onNext(networkEvent);
        if (null != networkResponse.body()) {
          networkResponse.body().close();
        }
      } else if (null != response) {
        final NetworkRequestEvent networkEvent = new NetworkRequestEvent(response, path);
        eventSubject.onNext(networkEvent);
      }
    }
  }

  public void subscribeToFutureEvents(Observer<NetworkRequestEvent> subscriber) {
    eventSubject.subscribe(subscriber);
  }

  /**
   * Blocks the calling thread through a cache-then-network request, without the circuit breaker.
   * It returns the cached response when the network confirms it or fails with an IOException, and
   * the network response otherwise. For an error status it returns the raw error body or throws
   * the parsed server error.
   */
  public SynchronousResponse synchronousRequest(REQUEST_METHOD method,
                                   String path,
                                   Map<String, String> queryParams,
                                   Map<String, String> headers,
                                   String body) throws Exception {

    Response responseCache = null;
    Response responseNetwork = null;
    requestCount++;
    SynchronousResponse responseToReturn = null;
    // set once the cached body has been read
    boolean cacheUseSucceeded = false;
    try {
      OkHttpClient client = getHttpClient();
      logCacheStats( client );

      String cacheBody = null;
      if (method == REQUEST_METHOD.GET) {
        // the first request goes through the HTTP cache

        Request.Builder okRequest = buildRequest(path, queryParams, headers);
        CacheControl.Builder cc = new CacheControl.Builder();
        cc.onlyIfCached();
        cc.maxStale(cacheDays, java.util.concurrent.TimeUnit.DAYS);
        okRequest.cacheControl(cc.build()).build();
        applyMethod(method, okRequest, body);
        Request request = okRequest.build();

        if (internalConfiguration.isFullHttpHeaderLoggingEnabled()) {
          CLog.i("PassThru", "Making first HTTP request: " + HttpUtils.prettyPrint(request, body, internalConfiguration.isFullHttpBodyLoggingEnabled()));
        }
        Call okCall = client.newCall(request);
        responseCache = okCall.execute();
        if (responseCache.isSuccessful()) {
          cacheBody = responseCache.body().string();
          if (internalConfiguration.isFullHttpBodyLoggingEnabled()) {
            CLog.i("PassThru", "Receiving first HTTP response: " + HttpUtils.prettyPrint(responseCache, cacheBody));
          }

          // remember this so the synchronous request has a valid return value if the second request
          // happens to fail
          responseToReturn = SynchronousResponse.create(cacheBody, true, responseCache.code());
          cacheUseSucceeded = true;
        }
      }

      Request.Builder okRequest = buildRequest(path, queryParams, headers);
      applyMethod(method, okRequest, body);
      Request request = okRequest.build();

      if (internalConfiguration.isFullHttpHeaderLoggingEnabled()) {
        CLog.i("PassThru", "Making second HTTP request: " + HttpUtils.prettyPrint(request, body, internalConfiguration.isFullHttpBodyLoggingEnabled()));
      }
      Call okCall = client.newCall(request);

      responseNetwork = okCall.execute();

      // Same error range as executeRequest. E.g. a 404 whose body parses with an errorCode is
      // thrown, while one with a plain-text or code-less body is returned with isCached false and
      // code 404.
      if (responseNetwork.code() < 200 || responseNetwork.code() >= 400) {

        // http error
        String errorBody = responseNetwork.body().string();
        Exception error;
        try {
          // Gson's syntax errors extend JsonParseException, so malformed JSON also takes the
          // raw-body return; a null result or a missing errorCode is forced down the same path.
          AppServerResponseException ase = GsonHelper.getGson().fromJson(errorBody, AppServerResponseException.class);
          error = ase;
          if (ase == null || ase.errorCode == null) {
            throw new JsonParseException(errorBody);
          }
          ase.httpCode = responseNetwork.code();
        } catch (JsonParseException e) {
          // not an app server error: hand back the raw body
          return SynchronousResponse.create(errorBody, false, responseNetwork.code());
        } catch (Exception e) {
          // Any other failure while parsing is thrown in place of the server error.
          error = e;
        }
        throw error;
      } else {
        String body2 = responseNetwork.body().string();

        if (internalConfiguration.isFullHttpBodyLoggingEnabled()) {
          CLog.i("PassThru", "Receiving second HTTP response: " + HttpUtils.prettyPrint(responseNetwork, body2));
        }

        // keep the cached response when the network confirms it
        if (responseToReturn != null && method == REQUEST_METHOD.GET) {
          // networkResponse() is the exchange that actually went over the wire; a 304 there means
          // OkHttp revalidated the cached entry. In that case, or when the bodies match, the
          // cached result is kept with isCached true.
          Response conditionalResponse = responseNetwork.networkResponse();
          if (conditionalResponse != null && conditionalResponse.code() == 304 || body2.equals(cacheBody)) {
            return responseToReturn;
          }
        }
        responseToReturn = SynchronousResponse.create(body2, false, responseNetwork.code());
      }

    } catch (IOException e) {
      // With a cached body already held, an I/O failure is only logged and the cached response is
      // returned below; otherwise the failure propagates.
      if (cacheUseSucceeded) {
        Log.w("PassThru", "ignoring because cache OK " + e.toString());
      } else {
        throw e;
      }
    } finally {
      if (null != responseCache && null != responseCache.body()) {
        responseCache.body().close();
      }
      if (null != responseNetwork) {
        final NetworkRequestEvent networkEvent = new NetworkRequestEvent(responseNetwork, path);
        eventSubject.onNext(networkEvent);
        if (null != responseNetwork.body()) {
          responseNetwork.body().close();
        }
      } else if (null != responseCache) {
        final NetworkRequestEvent networkEvent = new NetworkRequestEvent(responseCache, path);
        eventSubject.onNext(networkEvent);
      }
    }
    return responseToReturn;
  }

  // strips a leading '/' and moves an inline "/?" query string into the query parameters
  private PathSpec parsePath(String p) {

    if (p.startsWith("/"))
      p = p.substring(1);

    PathSpec ret = new PathSpec();

    int startQueryIndex = -1;
    Map<String, String> query = new HashMap<>();
    // Example: "/users/?a=1&b=2" becomes "users/?a=1&b=2", and "/?" is found at 5. The text after
    // it splits into a=1 and b=2, and the path is cut to "users/", keeping the slash. split with
    // -1 keeps an empty value, so "c=" maps c to "", and a repeated key keeps its last value.
    if ((startQueryIndex = p.indexOf("/?")) >= 0) {
      String[] queryParams = p.substring(startQueryIndex + 2).split("&");
      for (String param : queryParams) {
        String[] keyValue = param.split("=", -1);
        query.put(keyValue[0].trim(), keyValue[1].trim());
      }
      p = p.substring(0, startQueryIndex + 1);
    }

    ret.path = p;
    ret.queryParams = query;
    return ret;
  }

  /**
   * GET has no case, so the builder keeps its default GET with no body; POST, PUT and PATCH always
   * send the given string as JSON.
   */
  private void applyMethod(REQUEST_METHOD method, Request.Builder okRequest, String body) {
    switch (method) {
      case POST:
        okRequest.method("POST", RequestBody.create(jsonMediaType, body));
        break;

      case PUT:
        okRequest.method("PUT", RequestBody.create(jsonMediaType, body));
        break;

      case PATCH:
        okRequest.method("PATCH", RequestBody.create(jsonMediaType, body));
        break;

      case DELETE:
        if (null != body) {
          okRequest.method("DELETE", RequestBody.create(jsonMediaType, body));
        } else {
          // DELETE without a body sends an empty request body
          okRequest.method("DELETE", Util.EMPTY_REQUEST);
        }
        break;
    }
  }

  // build a request from the given parameters
  // automatically inserts necessary cmt headers
  private Request.Builder buildRequest(String path, Map<String, String> queryParams, Map<String, String> headers)
          throws MalformedURLException {
    Request.Builder okRequest = new Request.Builder();

    String pathSegments;
    Map<String, String> queryParams2;

    HttpUrl.Builder urlBuilder = new HttpUrl.Builder();

    PathSpec pathSpec = parsePath(path);
    pathSegments = pathSpec.path;
    queryParams2 = pathSpec.queryParams;
    // Inline parameters from the path are merged into the caller's own map, overwriting same-named
    // keys, so that map changes for the caller too; with no map, the parsed one is used.
    if (null != queryParams) {
      queryParams.putAll(queryParams2);
    } else {
      queryParams = queryParams2;
    }
    if (configuration.getEndpoint().startsWith("http://")) {
      String[] tokens = configuration.getEndpoint().replace("http://", "").replace("/", "").split(":");
      urlBuilder.scheme("http");
      urlBuilder.host(tokens[0]);
      urlBuilder.port(Integer.parseInt(tokens[1]));
    } else {
      urlBuilder.scheme("https");
      urlBuilder.host(configuration.getEndpoint().replace("https://", ""));
    }
    urlBuilder.addPathSegments(pathSegments);
    if (null != queryParams) {
      for (Map.Entry<String, String> entry : queryParams.entrySet()) {
        urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
      }
    }

    final HttpUrl okUrl = urlBuilder.build();
    okRequest.url(okUrl);

    // setup headers
    if (null == headers || !headers.containsKey("X-Cmt-Api-Key")) {
      String CMTApiKey = configuration.getApiKey();
      okRequest.addHeader("X-Cmt-Api-Key", CMTApiKey);
    }

    String CMTDeviceId = configuration.getDeviceID();
    okRequest.addHeader("X-Cmt-Deviceid", CMTDeviceId);

    String CMTVersion = configuration.getAppVersion() + "/android/" + configuration.getSdkVersion();
    okRequest.addHeader("X-Cmt-Version", CMTVersion);

    String CMTLocale = Locale.getDefault().toString();
    okRequest.addHeader("X-Cmt-Locale", CMTLocale);

    // A missing session id only logs a warning; the request is still sent without that header.
    String userId = UserManager.get(context).getSecretsProvider().getSessionId();

    if (userId != null) {
      okRequest.addHeader("X-Cmt-Session-id", userId);
    } else {
      CLog.w("PassThru", "Session id is null -- Request.Builder does not include the required headers");
    }

    // add any custom headers
    if (null != headers) {
      // addHeader appends, so a custom header with the same name as one set above is sent in
      // addition to it, not instead of it.
      for (Map.Entry<String, String> pair : headers.entrySet()) {
        String key = pair.getKey();
        String value = pair.getValue();
        okRequest.addHeader(key, value);
      }
    }
    return okRequest;
  }

  private OkHttpClient getHttpClient() {
    synchronized (clientLock) {
        if (httpClient == null) {
            try {
                File resDir = context.getDir("react_okhttp_cache", Context.MODE_PRIVATE);
                // 10 MB gives 10 * 1024 * 1024 = 10,485,760 bytes.
                final int maxSizeInBytes = cacheSizeMb * 1024 * 1024;
                Cache cache = new Cache(resDir, maxSizeInBytes);
                // initialize reads the cache's on-disk state now, so an I/O failure there, like
                // one in socket setup, lands in the catch below.
                cache.initialize();
                OkHttpClient bootmeup = new OkHttpClient();
                OkHttpClient.Builder builder = bootmeup.newBuilder();
                TrustKitManager.get().addSslSocketFactory(builder);
                builder.cache(cache);
                httpClient = builder.build();
            } catch (Exception ex) {
                // The plain client has no cache and is kept for the life of the process. Later
                // cache-only GETs therefore get 504 and always go on to the network.
                httpClient = new OkHttpClient();
                CLog.e("PassThru", "getHttpClient", ex);
            }
        }
      return httpClient;
    }
  }

  private void logCacheStats( OkHttpClient okClient ) {
    // Pre-increment, so calls 10, 20, 30 and so on log.
    if (++taskCount % 10 == 0) {
      Cache cache = okClient.cache();
      if (null != cache) {
        StringBuilder builder = new StringBuilder("cache taskCount=").append(taskCount).append(" hitCount=");
        int hitCount;
        synchronized (cache) {
          hitCount = cache.hitCount();
        }
        StringBuilder builder1 = builder.append(hitCount).append(" requestCount=").append(cache.requestCount())
                .append(" networkCount=");
        int networkCount;
        synchronized (cache) {
          networkCount = cache.networkCount();
        }
        MessageBuilder.appendAndLog(builder1, networkCount, "PassThru");
      }
    }
  }
}
