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
 * Parses each raw body on its own and delivers results and errors to the caller's observer on the
 * resolved scheduler.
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
    // cached one reaches it twice.
    ObservableOnSubscribe jsonObs = new JsonResponseOnSubscribe(this, upstream);
    Observable.create(jsonObs).subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(observer);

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
