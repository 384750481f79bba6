/*
 * Turns one raw body into a response object for ResponseParsingObserver, using the parent's Gson
 * or, when it has none, the shared default, and the parent's type. It emits the result once and
 * completes; a parse exception thrown here reaches the subscriber as onError through
 * Observable.create.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.net.HttpURLConnection;

public class JsonResponseOnSubscribe implements ObservableOnSubscribe {

  private final ResponseParsingObserver parent;
  private final String body;

  public JsonResponseOnSubscribe(ResponseParsingObserver parent, String body) {
    this.parent = parent;
    this.body = body;
  }

  @Override
  public void subscribe(ObservableEmitter emitter) {
    AppServerResponse response = null;
    Gson gson = parent.gson;
    if (gson == null) {
      gson = GsonHelper.getGson();
    }
    response = gson.fromJson(body, parent.type);
    // httpCode is set to 200 whatever status the server sent, e.g. 201 for a POST.
    response.httpCode = HttpURLConnection.HTTP_OK;
    response.rawBody = body;
    ObservableEmitter rea = emitter;

    if (!rea.isDisposed()) {
      rea.onNext(response);
      rea.onComplete();
    }
  }
}
