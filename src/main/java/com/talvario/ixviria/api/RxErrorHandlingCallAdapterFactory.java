/*
 * Sits in the Retrofit call adapter chain. For each service method, Retrofit asks get for an
 * adapter; get hands the request to the stock RxJava 2 factory and, when that factory accepts the
 * return type, wraps its adapter. Values pass through untouched; only the error path of the
 * Observable, Single, Flowable, Maybe or Completable it builds is rewritten.
 */
package com.talvario.ixviria.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Wraps RxJava2CallAdapterFactory so that every error a call emits is a RetrofitException: an
 * error status keeps the response (for getCode and getErrorBodyAs), anything else its cause.
 */
public class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {

    /**
     * The stock factory does the real work of turning a Call into a reactive type; this class only
     * decorates what it returns.
     */
    private final RxJava2CallAdapterFactory original;

    private RxErrorHandlingCallAdapterFactory() {
        original = RxJava2CallAdapterFactory.create();
    }

    public static CallAdapter.Factory create() {
        return new RxErrorHandlingCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        CallAdapter<?, ?> wrapped = original.get(returnType, annotations, retrofit);
        // Returning null lets Retrofit try its next registered factory for this return type.
        if (wrapped == null) {
            return null;
        }
        return new RxCallAdapterWrapper<>(retrofit, wrapped);
    }

    /**
     * Keeps the Retrofit instance so that an HTTP error can later read its body with the same
     * converters the service uses.
     */
    private static final class RxCallAdapterWrapper<R> implements CallAdapter<R, Object> {
        private final Retrofit retrofit;
        private final CallAdapter<R, ?> wrapped;

        @SuppressWarnings("unchecked")
        RxCallAdapterWrapper(Retrofit retrofit, CallAdapter<?, ?> wrapped) {
            this.retrofit = retrofit;
            this.wrapped = (CallAdapter<R, ?>) wrapped;
        }

        @Override
        public Type responseType() {
            return wrapped.responseType();
        }

        @Override
        public Object adapt(Call<R> call) {
            // Each branch swaps whatever error the stream emits for the mapped one. A reactive
            // type that none of the checks match is returned unchanged, errors and all.
            Object result = wrapped.adapt(call);
            if (result instanceof Observable) {
                return ((Observable<?>) result).onErrorResumeNext(
                        (Throwable throwable) -> Observable.error(asRetrofitException(throwable)));
            }
            if (result instanceof Single) {
                return ((Single<?>) result).onErrorResumeNext(
                        throwable -> Single.error(asRetrofitException(throwable)));
            }
            if (result instanceof Flowable) {
                return ((Flowable<?>) result).onErrorResumeNext(
                        (Throwable throwable) -> Flowable.error(asRetrofitException(throwable)));
            }
            if (result instanceof Maybe) {
                return ((Maybe<?>) result).onErrorResumeNext(
                        (Throwable throwable) -> Maybe.error(asRetrofitException(throwable)));
            }
            if (result instanceof Completable) {
                return ((Completable) result).onErrorResumeNext(
                        throwable -> Completable.error(asRetrofitException(throwable)));
            }
            return result;
        }

        private RetrofitException asRetrofitException(Throwable throwable) {
            // An error that is already wrapped passes through as it is, so a stream never wraps
            // one twice.
            if (throwable instanceof RetrofitException) {
                return (RetrofitException) throwable;
            }
            // Retrofit reports a non-2xx status with HttpException, whose response carries the
            // status and the unread error body. For example, status 404 with reason Not Found
            // gives the message "404 Not Found" and getCode 404.
            if (throwable instanceof HttpException) {
                HttpException httpException = (HttpException) throwable;
                retrofit2.Response<?> response = httpException.response();
                return RetrofitException.httpError(response, retrofit);
            }
            // Network and conversion failures keep the original throwable as their cause and
            // report getCode 0.
            return RetrofitException.otherError(throwable);
        }
    }
}
