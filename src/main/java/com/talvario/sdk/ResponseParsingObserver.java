package com.talvario.sdk;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;

/**
 * Parses each raw body on the thread that receives it and delivers results and errors to the
 * caller's observer on the resolved scheduler, the bodies of one request in the order received.
 */
public class ResponseParsingObserver implements Observer<String> {

  final Gson gson;
  final Type type;
  private final Scheduler scheduler;
  private final Observer observer;

  public ResponseParsingObserver(PassThruRequester passThruRequester, Gson gson, Type type, Scheduler scheduler, Observer subscriber) {
    this.gson = gson;
    this.type = type;
    this.scheduler = scheduler;
    this.observer = subscriber;
  }

  @Override
  public void onSubscribe(Disposable obs) {

  }

  @Override
  public void onNext(String upstream) {

    // The same observer is subscribed once per body, so a GET whose network body differs from the
    // cached one reaches it twice. Bodies arrive here one after another on one io thread; delivering
    // to io stays on it, as a hop to a new io worker could let the cached body overtake the network one.
    ObservableOnSubscribe jsonObs = new JsonResponseOnSubscribe(this, upstream);
    Observable parsed = Observable.create(jsonObs);
    (scheduler == Schedulers.io() ? parsed : parsed.observeOn(scheduler)).subscribe(observer);

  }


  @Override
  public void onError(final Throwable error) {
    // Errors from the request are re-emitted on the resolved scheduler, so they arrive on the same
    // thread as results and are dropped once disposed.
    Observable.create(new ObservableOnSubscribe() {
      @Override
      public void subscribe(ObservableEmitter emitter) {
        ObservableEmitter rea = emitter;

        if (!rea.isDisposed()) {
          rea.onError(error);
        }
      }
    }).subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(observer);
  }

  @Override
  public void onComplete() {

  }
}
