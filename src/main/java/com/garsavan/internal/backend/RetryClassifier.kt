/*
 * Decides whether a failed backend call should be retried, using either its HTTP status or its
 * exception. The exception methods walk a bounded cause chain and stop at the first link that
 * settles the question. phaseOf tags serialization failures as encoding errors. retryAfterMillis
 * turns a header value in seconds into a capped delay.
 */
package com.garsavan.internal.backend

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.serialization.ContentConvertException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException

object RetryClassifier {

    private const val HTTP_REQUEST_TIMEOUT = 408
    private const val HTTP_TOO_MANY_REQUESTS = 429
    private const val HTTP_PAYLOAD_TOO_LARGE = 413

    private val CLIENT_ERROR_RANGE = 400..499
    private val SERVER_ERROR_RANGE = 500..599
    private const val MAX_CAUSE_DEPTH = 5

    const val RETRY_AFTER_MAX_MS = 20_000L

    fun isRetryable(status: Int): Boolean = when (status) {
        HTTP_REQUEST_TIMEOUT, HTTP_TOO_MANY_REQUESTS -> true
        else -> status in SERVER_ERROR_RANGE               // any 5xx
    }

    fun isSizeRelated(status: Int): Boolean = status == HTTP_PAYLOAD_TOO_LARGE

    /**
     * A status is undeliverable only if it is a 4xx other than 408, 429 or 413: 404 gives true,
     * 413 gives false, and 503 gives false because it is outside 400–499.
     */
    fun isUndeliverable(status: Int): Boolean =
        status in CLIENT_ERROR_RANGE && !isRetryable(status) && !isSizeRelated(status)

    fun isRetryable(error: Throwable): Boolean {
        var current: Throwable? = error
        var depth = 0
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            classifyDirectly(current)?.let { return it }
            current = current.cause
            depth++
        }
        // A chain with no deciding link, or one that runs past five links, defaults to retryable.
        return true
    }

    fun phaseOf(error: Throwable): RequestPhase {
        var current: Throwable? = error
        var depth = 0
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            when (current) {
                is SerializationException, is ContentConvertException -> return RequestPhase.ENCODE
            }
            current = current.cause
            depth++
        }
        // Serialization failures mark the encode phase and every other error counts as the request
        // phase, so DECODE is never returned here.
        return RequestPhase.REQUEST
    }

    /**
     * A positive whole-second value becomes milliseconds capped at 20 seconds: "90" gives 20000
     * and "5" gives 5000, while null, blank, non-numeric or non-positive values give 0.
     */
    fun retryAfterMillis(headerValue: String?): Long {
        val seconds = headerValue?.trim()?.toLongOrNull() ?: return 0L
        if (seconds <= 0L) return 0L
        return seconds.coerceAtMost(20L) * 1_000L
    }

    // Returns null when this throwable alone does not decide; the caller then checks its cause.
    private fun classifyDirectly(error: Throwable): Boolean? {
        // Cancellation is never retried, and because it is checked first, it ends the cause walk
        // at once.
        if (error is CancellationException) return false

        return when (error) {
            // Checked before ConnectException so connect timeouts stay retryable.
            is ConnectTimeoutException -> true

            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException,
            is PortUnreachableException,
            is SSLException,
            is SerializationException,
            is ContentConvertException -> false

            is SocketTimeoutException,
            is HttpRequestTimeoutException -> true

            else -> null
        }
    }
}
