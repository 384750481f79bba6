/*
 * Builds one shared Retrofit client and the typed service proxy used for all backend calls.
 * createInstance must run with a Context before getInstance or getRetrofit, which return null
 * until then. The constructor reads the base URL from resources, builds an OkHttp client with
 * logging, auth and optional locale interceptors and 60-second timeouts, and registers converters
 * and Rx call adapters.
 */
package com.talvario.ixviria.api;

import android.content.Context;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.CustomLoggingInterceptor;

import com.common.resources.util.MessageBuilder;
import app.network.EmptyResponseConverter;
import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class LanteTraApi {

    /**
     * Set once by createInstance and never replaced, so later calls keep the first Context's
     * configuration.
     */
    private static LanteTraApi lanteTraApi;
    private LanteTraApiService lanteTraApiService;
    private static Retrofit retrofit;

    /**
     * Not synchronized: two threads calling this at the same time could each build an instance.
     */
    public static void createInstance(final Context context) {
        if (lanteTraApi == null) {
            lanteTraApi = new LanteTraApi(context);
        }
    }

    public static LanteTraApi getInstance() {
        return lanteTraApi;
    }

    private LanteTraApi(final Context context) {
        final String baseUrl = context.getString(R.string.base_url);

        // Retrofit tries converter and call adapter factories in registration order, so the
        // empty-body wrapper is asked before Gson, and the error-handling adapter before the plain
        // RxJava2 one.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        OkHttpClient okHttpClient = getOkHttpClient(context);
        if (okHttpClient == null) {
            throw new NullPointerException("client == null");
        }
        builder.client(okHttpClient);
        retrofit = builder.build();
        lanteTraApiService = retrofit.create(LanteTraApiService.class);
    }

    public class NullOnEmptyConverterFactory extends Converter.Factory {

        // Wraps the next registered response body converter
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, final Annotation[] annotations, final Retrofit retrofit) {
            // nextResponseBodyConverter skips this factory and returns the next one able to handle
            // the type, here the Gson converter registered after it.
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new EmptyResponseConverter(delegate);
        }
    }

    private OkHttpClient getOkHttpClient(Context context) {
        final CustomLoggingInterceptor loggingInterceptor = new CustomLoggingInterceptor();
        // The interceptor stays in the chain but logs nothing at this level.
        loggingInterceptor.setLevel(CustomLoggingInterceptor.Level.NONE);
        final OkHttpClient.Builder builder =
                new OkHttpClient.Builder().addInterceptor(loggingInterceptor)
                        .addInterceptor(new AuthInterceptor(context))
                        .connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS);

        // The locale interceptor is added only when this resource flag is true, and it comes after
        // the auth interceptor in the chain.
        if (MessageBuilder.getBoolean(R.bool.useLanguageQueryInRequests)) {
            builder.addInterceptor(new LocaleInterceptor());
        }

        return builder.build();
    }

    public static Retrofit getRetrofit() {
        return retrofit;
    }

    public LanteTraApiService getLanteTraApiService() {
        return lanteTraApiService;
    }

}
