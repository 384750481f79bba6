/*
 * Turns an RxJava Observer into a blocking Future. getSimpleResultObserver must be called first
 * and its observer subscribed to the source; it installs a one-count latch that onComplete,
 * onError or cancel releases. get waits on that latch, then returns the last onNext value or
 * throws a RuntimeException that wraps the stored error.
 */
package com.talvario.ixviria.groups;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ObserverFuture<T> implements Future<T> {
    public final static String TAG = "ObserverFuture";

    public T mValue = null;
    public Throwable mError = null;
    public Disposable mDisposable = null;
    public CountDownLatch mInternal = null;
    private volatile boolean mDone = false;

    /**
     * A stored error takes precedence over any value and is rethrown wrapped in RuntimeException.
     */
    private T getResult() {
        if (mError != null) {
            throw new RuntimeException(mError);
        }
        return mValue;
    }

    private void setError(Throwable t) {
        mError = t;
    }

    private void setResult(T result) {
        mValue = result;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Possible only after onSubscribe has stored the disposable. Releasing the latch wakes a
        // waiting get, which then returns whatever value has arrived so far, possibly null.
        if (mDisposable != null) {
            mDisposable.dispose();
            if (mInternal != null) {
                mInternal.countDown();
            }
            return true;
        }
        return false;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Without an observer installed, get returns immediately. The latch is dropped after the
        // wait, so later calls do not block.
        if (mInternal != null) {
            mInternal.await();
            mInternal = null;
        }
        return getResult();
    }

    public Observer<T> getSimpleResultObserver() {
        final CountDownLatch latch = new CountDownLatch(1);
        mInternal = latch;

        return new Observer<T>() {
            @Override
            public void onNext(T value) {
                // Each onNext overwrites the previous value, so the last one wins.
                setResult(value);
            }

            @Override
            public void onError(Throwable e) {
                setError(e);
                mDone = true;
                latch.countDown();
            }

            @Override
            public void onComplete() {
                mDone = true;
                latch.countDown();
            }

            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }
        };
    }

    @Override
    public boolean isCancelled() {
        return mDisposable != null && mDisposable.isDisposed();
    }

    @Override
    public boolean isDone() {
        // Done once a value has arrived or the stream has completed or failed.
        return mDone || mValue != null;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (mInternal != null) {
            // A timeout is stored as an error, so this call and later ones throw a
            // RuntimeException wrapping the TimeoutException.
            if (!mInternal.await(timeout, unit)) {
                setError(new TimeoutException("Timeout"));
            }
            mInternal = null;
        }
        return getResult();
    }
}
