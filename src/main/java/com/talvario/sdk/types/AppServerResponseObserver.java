package com.talvario.sdk.types;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Hands a backend call's events on to the wrapped observer. Subclasses override onNext or onError
 * to act on the response first (VehicleDb caches the vehicles).
 */
public class AppServerResponseObserver<T> implements Observer<T> {
    private final Observer<T> delegate;

    public AppServerResponseObserver(Observer<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (delegate != null) {
            delegate.onSubscribe(d);
        }
    }

    @Override
    public void onNext(T t) {
        if (delegate != null) {
            delegate.onNext(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (delegate != null) {
            delegate.onError(e);
        }
    }

    @Override
    public void onComplete() {
        if (delegate != null) {
            delegate.onComplete();
        }
    }
}
