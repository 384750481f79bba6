package com.talvario.ixviria.mock_api;

import android.text.TextUtils;

import d.g.d.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import k.OkHttpClient;
import k.ResponseBody;
import k.i0.Util;

import n.Converter;
import n.Retrofit;
import n.f0.a.g_2;
import n.g0.a.GsonConverterFactory;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Lazily created singleton that holds one Retrofit setup and the MockApiService proxy built from
 * it.
 */
public final class MockApi {

    private static MockApi mockApi;
    private MockApiService mockApiService;
    private static Retrofit retrofit;

    private MockApi(String url) {

        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.b(url);

        // empty response bodies are converted to null
        retrofitBuilder.d.add(new NullOnEmptyConverterFactory());

        retrofitBuilder.d.add(new GsonConverterFactory(new Gson()));

        retrofitBuilder.e.add(g_2.a());

        final OkHttpClient okHttpClient = getOkHttpClient();
        // Fails at construction with the message "client == null" rather than later, when a call
        // is made.
        Objects.requireNonNull(okHttpClient, "client == null");
        retrofitBuilder.b = okHttpClient;
        retrofit = retrofitBuilder.c();
        mockApiService = retrofit.b(MockApiService.class);
    }

    private static void createInstance() {
        // Creates the instance only while none exists, so later calls keep the first one.
        if (mockApi == null && !TextUtils.isEmpty("http://10.0.2.2:5000")) {
            mockApi = new MockApi("http://10.0.2.2:5000");
        }
    }

    /**
     * Every caller after the first gets the same instance.
     */
    public static MockApi getInstance() {
        if (mockApi == null) {
            createInstance();
        }
        return mockApi;
    }

    private OkHttpClient getOkHttpClient() {
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // With level NONE the interceptor is in the chain but logs nothing.
        logging.c = HttpLoggingInterceptor.Level.NONE;
        final OkHttpClient.Builder builder = new OkHttpClient.Builder(new OkHttpClient());
        builder.a(logging);
        // 30 second timeouts
        builder.y = Util.d("timeout", 30L, TimeUnit.SECONDS);
        builder.z = Util.d("timeout", 30L, TimeUnit.SECONDS);
        return new OkHttpClient(builder);
    }

    public MockApiService getMockApiService() {
        return mockApiService;
    }


    public class NullOnEmptyConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            final Converter<ResponseBody, ?> delegate = retrofit.d(this, type, annotations);
            // Only a length of exactly zero yields null; any other length, negative included, goes
            // to the delegate.
            return body -> body.contentLength() == 0 ? null : delegate.convert(body);
        }
    }
}
