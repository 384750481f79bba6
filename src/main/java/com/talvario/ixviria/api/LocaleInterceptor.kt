/*
 * Appends a lang query parameter, taken from the app's current language, to every request URL,
 * then sends the rebuilt request down the chain.
 */
package com.talvario.ixviria.api

import com.talvario.ixviria.app.DwApplication
import com.talvario.ixviria.util.LanguageUtils

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class LocaleInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val url = original.url().newBuilder()
        // addQueryParameter appends rather than replaces, so a URL that already has lang will
        // carry two values.
        url.addQueryParameter("lang", LanguageUtils.getCurrentLanguage(DwApplication.getApplication()))
        val newUrl = url.build()
        val builder = original.newBuilder()
        builder.url(newUrl)
        var request = builder.build()
        return chain.proceed(request)
    }
}
