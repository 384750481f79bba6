/*
 * Runs the POST for one serialized body when subscribed, feeding the emitter through invokeRequest
 * with the parent's path, query parameters and headers. Failures become onError; a terminated
 * emitter hands them to the global RxJava error handler, and a disposed one only logs them.
 */
package com.talvario.sdk;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.plugins.RxJavaPlugins;

public class PostRetryOnSubscribe implements ObservableOnSubscribe<String> {

  private final ChainedPostObserver parent;
  private final String body;

  public PostRetryOnSubscribe(ChainedPostObserver parent, String body) {
    this.parent = parent;
    this.body = body;
  }

  @Override
  public void subscribe(ObservableEmitter<String> emitter) throws Exception {
    try {
      parent.requester.invokeRequest(PassThruRequester.REQUEST_METHOD.POST, emitter, parent.path, parent.queryParams, parent.headers, body);
    } catch (Exception e) {
      ObservableEmitter<String> rea = emitter;

      if (!rea.isDisposed()) {
        if (!rea.tryOnError(e)) {
          RxJavaPlugins.onError(e);
        }
      } else {
        CLog.w("PassThru", "POST but no active subscriber");
      }
    }
  }
}
