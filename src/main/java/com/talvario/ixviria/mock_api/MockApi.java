/*
 * Builds one Retrofit client lazily, using a base URL read from a string resource, and hands out
 * the MockApiService proxy it creates. getInstance defers to createInstance, which constructs only
 * when no instance exists and the resource is non-empty, so callers get null while the URL is
 * blank. Response bodies pass through NullOnEmptyConverterFactory before Gson, calls can return
 * RxJava 2 types, and the OkHttp client logs nothing and times out after 30 seconds.
 */
package com.talvario.ixviria.mock_api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.logging.HttpLoggingInterceptor;

public final class MockApi {

    private static MockApi mockApi;
    private MockApiService mockApiService;
    private static Retrofit retrofit;

    private MockApi(String url) {

        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(url);

        // empty response bodies are converted to null
        retrofitBuilder.addConverterFactory(new NullOnEmptyConverterFactory());

        // Retrofit tries converter factories in the order they were registered, so this Gson
        // converter is reached through the null-on-empty factory's nextResponseBodyConverter
        // rather than first.
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(new Gson()));

        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        final OkHttpClient okHttpClient = getOkHttpClient();
        Objects.requireNonNull(okHttpClient, "client == null");
        retrofitBuilder.client(okHttpClient);
        retrofit = retrofitBuilder.build();
        mockApiService = retrofit.create(MockApiService.class);
    }

    private static void createInstance() {
        // An empty URL leaves mockApi null, and this check then runs again on every getInstance
        // call.
        if (mockApi == null && !TextUtils.isEmpty(DwApplication.getApplication().getString(R.string.mock_api_url))) {
            mockApi = new MockApi(DwApplication.getApplication().getString(R.string.mock_api_url));
        }
    }

    public static MockApi getInstance() {
        if (mockApi == null) {
            createInstance();
        }
        return mockApi;
    }

    private OkHttpClient getOkHttpClient() {
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE keeps the interceptor in the chain but makes it log nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(logging);
        // 30 second timeouts
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        return builder.build();
    }

    public MockApiService getMockApiService() {
        return mockApiService;
    }


    public class NullOnEmptyConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            // Only a declared length of zero gives null; an unknown length, which OkHttp reports
            // as -1, still goes to the delegate.
            return body -> body.contentLength() == 0 ? null : delegate.convert(body);
        }
    }
}
