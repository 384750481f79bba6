package com.talvario.ixviria.util

import com.talvario.sdk.CLog

import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset
import java.util.Objects
import java.util.TreeSet
import java.util.concurrent.TimeUnit

import okhttp3.Response
import okhttp3.internal.http.HttpHeaders
import okhttp3.Headers
import okhttp3.Interceptor

import okio.Buffer
import okio.GzipSource

/**
 * Logs each request and its response through logger; level picks how much detail, from nothing to
 * full bodies.
 */
class CustomLoggingInterceptor @JvmOverloads constructor(private var logger: Logger = Logger.DEFAULT) : Interceptor {

    private val UTF8 = Charset.forName("UTF-8")

    @Volatile
    private var headersToRedact: Set<String> = emptySet<String>()

    @Volatile
    private var level: Level = Level.NONE

    fun getLevel(): Level = level

    /**
     * Change the level at which this interceptor logs.
     */
    fun setLevel(level: Level?): CustomLoggingInterceptor {
        this.level = Objects.requireNonNull<Level>(level, "level == null. Use Level.NONE instead.")
        return this
    }

    enum class Level {
        /** No logs. */
        NONE,

        BASIC,

        HEADERS,

        BODY
    }

    /**
     * A `Logger` defines how to receive a multi-line log message.
     */
    fun interface Logger {
        fun log(message: String)

        companion object {
            /**
             * The default logging implementation.
             */
            val DEFAULT: Logger = object : Logger {
                override fun log(message: String) {
                    okhttp3.internal.platform.Platform.get().log(okhttp3.internal.platform.Platform.INFO, message, null)
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Read the volatile level once so a setLevel call during this request cannot mix detail
        // levels within one log.
        val level = this.level
        val sbFailureLog = StringBuilder()

        val realChain = chain
        val request = realChain.request()

        // At NONE the request is passed straight on with nothing logged.
        if (level == Level.NONE) {
            return realChain.proceed(request)
        }

        val logBody = level == Level.BODY
        // BODY implies HEADERS, so headers are logged at both levels.
        val logHeaders = logBody || level == Level.HEADERS

        val requestBody = request.body()
        val hasRequestBody = requestBody != null

        val connection = realChain.connection()

        var requestStartMessage = "--> ${request.method()} ${request.url()}" +
                (if (connection != null) " ${connection.protocol()}" else "")
        // The body size goes on the start line only when headers are off; with headers on,
        // Content-Length gets its own line.
        if (!logHeaders && hasRequestBody) {
            requestStartMessage += " (${requestBody!!.contentLength()}-byte body)"
        }
        logger.log(requestStartMessage)

        if (logHeaders) {
            if (hasRequestBody) {
                // Log the request body's content type and length explicitly.
                if (requestBody!!.contentType() != null) {
                    logger.log("Content-Type: ${requestBody.contentType()}")
                }
                if (requestBody.contentLength() != -1L) {
                    logger.log("Content-Length: ${requestBody.contentLength()}")
                }
            }
            val headers = request.headers()
            var i = 0
            val count = headers.size()
            while (i < count) {
                val name = headers.name(i)
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equals(name, ignoreCase = true) &&
                        !"Content-Length".equals(name, ignoreCase = true)
                ) {
                    logHeader(headers, i)
                }
                ++i
            }

            // The end marker carries no body when the level is below BODY or the request has no
            // body.
            if (!logBody || !hasRequestBody) {
                logger.log("--> END ${request.method()}")
            } else if (bodyHasUnknownEncoding(request.headers())) {
                logger.log("--> END ${request.method()} (encoded body omitted)")
            } else {
                val buffer = Buffer()
                requestBody!!.writeTo(buffer)

                val charset = requestBody.contentType()?.charset(UTF8) ?: UTF8

                logger.log("")
                if (isPlaintext(buffer)) {
                    logger.log(buffer.readString(charset))
                    logger.log("--> END ${request.method()} (${requestBody.contentLength()}-byte body)")
                } else {
                    logger.log("--> END ${request.method()} (binary ${requestBody.contentLength()}-byte body omitted)")
                }
            }
        }

        // Timing covers only the call down the chain, not the request logging above.
        val startNs = System.nanoTime()
        val response: Response
        try {
            response = realChain.proceed(request)
        } catch (e: Exception) {
            // The failure is logged and then rethrown, so the caller still gets the exception.
            CLog.e("CustomLoggingInterceptor", "<-- HTTP FAILED: $e")
            sbFailureLog.append("<-- HTTP FAILED: $e")
            throw e
        }

        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        val responseBody = response.body()!!
        val contentLength = responseBody.contentLength()
        // A length of -1 means unknown, e.g. 512 gives "512-byte" and -1 gives "unknown-length".
        val bodySize = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
        logger.log("<-- ${response.code()}${if (response.message().isEmpty()) "" else " ${response.message()}"}" +
                " ${response.request().url()} (" +
                "${tookMs}ms${if (!logHeaders) ", $bodySize body" else ""})")
        CLog.i("CustomLoggingInterceptor",
                sbFailureLog.append("<-- ${response.code()} ${request.method()} ${response.request().url()}").toString())

        if (logHeaders) {
            val headers = response.headers()
            var i = 0
            val count = headers.size()
            while (i < count) {
                logHeader(headers, i)
                ++i
            }

            if (!logBody || !HttpHeaders.hasBody(response)) {
                logger.log("<-- END HTTP")
            } else if (bodyHasUnknownEncoding(response.headers())) {
                logger.log("<-- END HTTP (encoded body omitted)")
            } else {
                val source = responseBody.source()
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                var buffer = source.buffer()

                // Keeps the compressed size for the end line before buffer is replaced by the
                // inflated bytes.
                var gzippedLength: Long? = null
                if ("gzip".equals(headers.get("Content-Encoding"), ignoreCase = true)) {
                    gzippedLength = buffer.size()
                    GzipSource(buffer.clone()).use { gzippedResponseBody ->
                        buffer = Buffer()
                        buffer.writeAll(gzippedResponseBody)
                    }
                }

                val charset: Charset = responseBody.contentType()?.charset(UTF8) ?: UTF8

                // Binary bodies are not printed; only their size is logged before returning.
                if (!isPlaintext(buffer)) {
                    logger.log("")
                    logger.log("<-- END HTTP (binary ${buffer.size()}-byte body omitted)")
                    return response
                }

                // A declared length of zero skips printing the (empty) body text.
                if (contentLength != 0L) {
                    logger.log("")
                    logger.log(buffer.clone().readString(charset))
                }

                if (gzippedLength != null) {
                    logger.log("<-- END HTTP (${buffer.size()}-byte, $gzippedLength-gzipped-byte body)")
                } else {
                    logger.log("<-- END HTTP (${buffer.size()}-byte body)")
                }
            }
        }

        return response
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    private fun isPlaintext(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            // At most 64 bytes are sampled, e.g. a 200-byte body copies 64 and a 10-byte body
            // copies all 10.
            val byteCount = if (buffer.size() < 64) buffer.size() else 64L
            buffer.copyTo(prefix, 0, byteCount)
            // Checks up to 16 code points and stops early if the sample runs out.
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                // Control characters mark binary, except whitespace such as tab and newline, which
                // text often has.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }
    }

    /**
     * No encoding, "identity" and "gzip" count as known; any other value, e.g. "br", makes the
     * body be omitted.
     */
    private fun bodyHasUnknownEncoding(headers: Headers): Boolean {
        val contentEncoding = headers.get("Content-Encoding")
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true) &&
                !contentEncoding.equals("gzip", ignoreCase = true)
    }

    /**
     * Sets the headers to redact from the log as "██". Before setting the header to redact, HTTP
     * headers are not redacted.
     *
     * @param name Header name.
     */
    fun redactHeader(name: String) {
        // Builds a new set and swaps it in, so readers of the volatile field never see a
        // half-updated set; case-insensitive order lets "authorization" match "Authorization".
        val newHeadersToRedact = TreeSet(String.CASE_INSENSITIVE_ORDER)
        newHeadersToRedact.addAll(headersToRedact)
        newHeadersToRedact.add(name)
        headersToRedact = newHeadersToRedact
    }

    private fun logHeader(headers: Headers, i: Int) {
        // Names sit at even indexes and each value at the next odd index; a redacted value prints
        // as "██".
        val value = if (headersToRedact.contains(headers.name(i))) "██" else headers.value(i)
        logger.log(headers.name(i) + ": " + value)
    }
}
