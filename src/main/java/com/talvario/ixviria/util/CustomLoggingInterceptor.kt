package com.talvario.ixviria.util

import com.talvario.sdk.CLog

import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset
import java.util.Objects
import java.util.TreeSet
import java.util.concurrent.TimeUnit

import k.e0
import k.i0.f.e_2
import k.s
import k.u

import l.f_2
import l.l_2

/**
 * Logs each request and its response through logger; level picks how much detail, from nothing to
 * full bodies.
 */
class CustomLoggingInterceptor @JvmOverloads constructor(private var logger: Logger = Logger.DEFAULT) : u {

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
                    k.i0.j.f_2.a.l(4, message, null)
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: u.a_2): e0 {
        // Read the volatile level once so a setLevel call during this request cannot mix detail
        // levels within one log.
        val level = this.level
        val sbFailureLog = StringBuilder()

        val realChain = chain as k.i0.f.f_2
        val request = realChain.f

        // At NONE the request is passed straight on with nothing logged.
        if (level == Level.NONE) {
            return realChain.a(request)
        }

        val logBody = level == Level.BODY
        // BODY implies HEADERS, so headers are logged at both levels.
        val logHeaders = logBody || level == Level.HEADERS

        val requestBody = request.d_5
        val hasRequestBody = requestBody != null

        val connection = realChain.d_5

        var requestStartMessage = "--> ${request.b} ${request.a}" +
                (if (connection != null) " ${connection.g}" else "")
        // The body size goes on the start line only when headers are off; with headers on,
        // Content-Length gets its own line.
        if (!logHeaders && hasRequestBody) {
            requestStartMessage += " (${requestBody!!.a()}-byte body)"
        }
        logger.log(requestStartMessage)

        if (logHeaders) {
            if (hasRequestBody) {
                // Log the request body's content type and length explicitly.
                if (requestBody!!.b() != null) {
                    logger.log("Content-Type: ${requestBody.b()}")
                }
                if (requestBody.a() != -1L) {
                    logger.log("Content-Length: ${requestBody.a()}")
                }
            }
            val headers = request.c
            var i = 0
            val count = headers.g()
            while (i < count) {
                val name = headers.d(i)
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
                logger.log("--> END ${request.b}")
            } else if (bodyHasUnknownEncoding(request.c)) {
                logger.log("--> END ${request.b} (encoded body omitted)")
            } else {
                val buffer = f_2()
                requestBody!!.e(buffer)

                val charset = requestBody.b()?.a(UTF8) ?: UTF8

                logger.log("")
                if (isPlaintext(buffer)) {
                    logger.log(buffer.C(charset))
                    logger.log("--> END ${request.b} (${requestBody.a()}-byte body)")
                } else {
                    logger.log("--> END ${request.b} (binary ${requestBody.a()}-byte body omitted)")
                }
            }
        }

        // Timing covers only the call down the chain, not the request logging above.
        val startNs = System.nanoTime()
        val response: e0
        try {
            response = realChain.b(request, realChain.b, realChain.c, realChain.d_5)
        } catch (e: Exception) {
            // The failure is logged and then rethrown, so the caller still gets the exception.
            CLog.e("CustomLoggingInterceptor", "<-- HTTP FAILED: $e")
            sbFailureLog.append("<-- HTTP FAILED: $e")
            throw e
        }

        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        val responseBody = response.g!!
        val contentLength = responseBody.b()
        // A length of -1 means unknown, e.g. 512 gives "512-byte" and -1 gives "unknown-length".
        val bodySize = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
        logger.log("<-- ${response.c}${if (response.d_5.isEmpty()) "" else " ${response.d_5}"}" +
                " ${response.a.a} (" +
                "${tookMs}ms${if (!logHeaders) ", $bodySize body" else ""})")
        CLog.i("CustomLoggingInterceptor",
                sbFailureLog.append("<-- ${response.c} ${request.b} ${response.a.a}").toString())

        if (logHeaders) {
            val headers = response.f
            var i = 0
            val count = headers.g()
            while (i < count) {
                logHeader(headers, i)
                ++i
            }

            if (!logBody || !e_2.b(response)) {
                logger.log("<-- END HTTP")
            } else if (bodyHasUnknownEncoding(response.f)) {
                logger.log("<-- END HTTP (encoded body omitted)")
            } else {
                val source = responseBody.e()
                source.f(Long.MAX_VALUE) // Buffer the entire body.
                var buffer = source.g()

                // Keeps the compressed size for the end line before buffer is replaced by the
                // inflated bytes.
                var gzippedLength: Long? = null
                if ("gzip".equals(headers.c("Content-Encoding"), ignoreCase = true)) {
                    gzippedLength = buffer.b
                    l_2(buffer.clone()).use { gzippedResponseBody ->
                        buffer = f_2()
                        buffer.G(gzippedResponseBody)
                    }
                }

                val charset: Charset = responseBody.d()?.a(UTF8) ?: UTF8

                // Binary bodies are not printed; only their size is logged before returning.
                if (!isPlaintext(buffer)) {
                    logger.log("")
                    logger.log("<-- END HTTP (binary ${buffer.b}-byte body omitted)")
                    return response
                }

                // A declared length of zero skips printing the (empty) body text.
                if (contentLength != 0L) {
                    logger.log("")
                    logger.log(buffer.clone().C(charset))
                }

                if (gzippedLength != null) {
                    logger.log("<-- END HTTP (${buffer.b}-byte, $gzippedLength-gzipped-byte body)")
                } else {
                    logger.log("<-- END HTTP (${buffer.b}-byte body)")
                }
            }
        }

        return response
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    private fun isPlaintext(buffer: f_2): Boolean {
        try {
            val prefix = f_2()
            // At most 64 bytes are sampled, e.g. a 200-byte body copies 64 and a 10-byte body
            // copies all 10.
            val byteCount = if (buffer.b < 64) buffer.b else 64L
            buffer.X(prefix, 0, byteCount)
            // Checks up to 16 code points and stops early if the sample runs out.
            for (i in 0..15) {
                if (prefix.r()) {
                    break
                }
                val codePoint = prefix.e0()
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
    private fun bodyHasUnknownEncoding(headers: s): Boolean {
        val contentEncoding = headers.c("Content-Encoding")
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

    private fun logHeader(headers: s, i: Int) {
        // Names sit at even indexes and each value at the next odd index; a redacted value prints
        // as "██".
        val value = if (headersToRedact.contains(headers.a[i * 2])) "██" else headers.a[i * 2 + 1]
        logger.log(headers.a[i * 2] + ": " + value)
    }
}
