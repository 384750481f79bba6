/*
 * Connects the serialization step of a typed POST to the HTTP call. Each serialized body it
 * receives starts a POST on an io thread through PassThruRequester.invokeRequest. The raw body
 * that comes back is parsed and delivered to the caller's observer on the chosen scheduler. A
 * serialization error instead reaches the caller's observer on that same scheduler. The
 * package-level fields are read by PostRetryOnSubscribe and PostErrorOnSubscribe.
 */
package com.talvario.sdk;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.Map;

public class ChainedPostObserver implements Observer<String> {

  final PassThruRequester requester;

  final String path;
  final Map queryParams;
  final Map headers;
  private final Type responseType;
  private final Gson gson;
  private final Observer observer;
  private final Scheduler scheduler;

  public ChainedPostObserver(PassThruRequester requester, String path, Map queryParams, Map headers, Type responseType, Gson gson, Observer observer, Scheduler scheduler) {
    this.requester = requester;
    this.path = path;
    this.queryParams = queryParams;
    this.headers = headers;
    this.responseType = responseType;
    this.gson = gson;
    this.observer = observer;
    this.scheduler = scheduler;
  }

  @Override
  public void onSubscribe(Disposable obs) {

  }

  @Override
  public void onNext(String upstream) {

    // A new Observable is built per body, so the request runs only when it is subscribed; the
    // caller's observer is reached only through the parsing observer, which parses each body the
    // POST emits.
    ObservableOnSubscribe postCall = new PostRetryOnSubscribe(this, upstream);
    Observable.create(postCall)
            .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
            .subscribe(PassThruRequester.createObserverFor(requester, path, responseType, gson, observer, scheduler));

  }

  @Override
  public void onError(Throwable e) {
    PostErrorOnSubscribe pd = new PostErrorOnSubscribe(this, e);
    Observable.create(pd)
            .subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(observer);

  }

  @Override
  public void onComplete() {

  }


}
