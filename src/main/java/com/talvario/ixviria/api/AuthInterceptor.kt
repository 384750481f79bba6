package com.talvario.ixviria.api

import android.content.Context

import okhttp3.Credentials

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that adds the Authorization header built from the stored user id and token.
 */
class AuthInterceptor
(
    val context: Context
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Add the Authorization header if the request does not carry one yet.
        val builder = chain.request().newBuilder()
        val svc = SPService.getSPService(context)
        // A header the caller already set is kept as is; only requests without one get the stored
        // user id and token.
        if (chain.request().header("Authorization") == null) {
            val credentials = Credentials.basic(svc.appUserId, svc.token)
            builder.addHeader("Authorization", credentials)
        }

        val update = builder.build()
        return chain.proceed(update)
    }
}
