package com.talvario.sdk;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer for callers that only act on onNext; errors are logged unless onError is overridden.
 */
public abstract class OnNextObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        CLog.w("OnNextObserver", "onError " + e);
    }

    @Override
    public void onComplete() {
    }
}
