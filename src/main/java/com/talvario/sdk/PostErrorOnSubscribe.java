/*
 * Replays an error from the POST serialization step to the caller's observer as a one-shot
 * Observable; when the subscriber has already been disposed, the error is only logged with the
 * POST's path.
 */
package com.talvario.sdk;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class PostErrorOnSubscribe implements ObservableOnSubscribe {

  private final ChainedPostObserver parent;
  private final Throwable error;

  public PostErrorOnSubscribe(ChainedPostObserver parent, Throwable e) {
    this.parent = parent;
    this.error = e;
  }

  @Override
  public void subscribe(ObservableEmitter emitter) throws Exception {
    ObservableEmitter rea = emitter;

    if (!rea.isDisposed()) {
      rea.onError(error);
    } else {
      CLog.w("PassThru", "POST to [" + parent.path + "] discarded due to observer disposed " );
    }
  }
}
