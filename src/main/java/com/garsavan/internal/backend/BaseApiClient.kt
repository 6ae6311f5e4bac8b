/*
 * Builds one shared Ktor client for API subclasses, over the given engine, with optional retries,
 * JSON content negotiation, timeouts from TimeoutConfig and debug logging with credential headers
 * masked. The json property is declared before client, so it is already initialised when the
 * client's config block passes it to ContentNegotiation. Subclasses can change timeouts and retry
 * count per request with applyPolicy, which reuses the same retry rules as the client-wide
 * install. They turn caught exceptions into failed Results with handleApiException.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import java.net.SocketTimeoutException
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.serialization.json.Json

/**
 * Base class for Garsavan API clients that provides common functionality 
 * like retry logic, JSON configuration, and error handling.
 */
abstract class BaseApiClient(
    engine: HttpClientEngine = OkHttp.create(),
    timeoutConfig: TimeoutConfig = TimeoutConfig(),
    enableRetries: Boolean = true
) {
    /**
     * Retry tuning shared by the client-wide install and by per-request policies.
     */
    companion object {
        private const val TAG = "BaseApiClient"
        private const val RETRY_ATTEMPTS = 3
        private const val RETRY_JITTER_MS = 500L
        private const val RETRY_MAX_DELAY_MS = 5_000L
        private const val RETRY_BASE_DELAY_MS = 500L
        private const val RETRY_DELAY_EXPONENT_BASE = 2.0
    }

    protected val contentType = ContentType.Application.Json

    /**
     * Shared JSON configuration for all API requests
     */
    protected val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    /** Global HTTP client with retry / timeout / logging behaviour. */
    protected val client = HttpClient(engine) {
        // With retries disabled, the HttpRequestRetry plugin is not installed on the client.
        if (enableRetries) {
            install(HttpRequestRetry) {
                applyGarsavanRetryRules()
            }
        }

        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            connectTimeoutMillis = timeoutConfig.connectMs
            socketTimeoutMillis = timeoutConfig.socketMs
            requestTimeoutMillis = timeoutConfig.requestMs
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    GarsavanLogger.debug(TAG, message)
                }
            }
            level = LogLevel.ALL
            // Logging is at ALL, so request headers are logged, but the values of x-api-key and
            // Authorization are masked; both names are matched case-insensitively.
            sanitizeHeader { header ->
                header.equals("x-api-key", ignoreCase = true) ||
                header.equals(HttpHeaders.Authorization, ignoreCase = true)
            }
        }
    }

    /** Apply per-request timeout and retry settings based on [RequestPolicy] */
    protected fun HttpRequestBuilder.applyPolicy(policy: RequestPolicy) {
        // Only the request and socket timeouts are overridden, so the connect timeout stays at the
        // client-wide value from TimeoutConfig.
        timeout {
            requestTimeoutMillis = policy.requestTimeoutMs
            socketTimeoutMillis = policy.socketTimeoutMs
        }
        retry {
            applyGarsavanRetryRules(policy.maxRetries)
        }
    }

    /**
     * Applies retry policy to a [HttpRequestRetryConfig].
     */
    private fun HttpRequestRetryConfig.applyGarsavanRetryRules(maxRetries: Int = RETRY_ATTEMPTS) {
        // Without an argument this is RETRY_ATTEMPTS (3); applyPolicy passes policy.maxRetries.
        this.maxRetries = maxRetries
        // Whether a status code or an exception is retryable is decided by RetryClassifier, for
        // responses and thrown causes alike.
        retryIf { _, response ->
            RetryClassifier.isRetryable(response.status.value)
        }
        retryOnExceptionIf { _, cause ->
            RetryClassifier.isRetryable(cause)
        }
        // The header is read by hand below, so Ktor's own handling is off. Delay example: attempt
        // 1 gives 2^0*500 = 500 ms, attempt 3 gives 2000 ms, and attempt 5 gives 8000 ms capped to
        // 5000 ms. Each then gets 0–499 ms of jitter. A larger Retry-After value parsed by
        // RetryClassifier wins; response is null after an exception.
        delayMillis(respectRetryAfterHeader = false) { attempt ->
            val exponential = (RETRY_DELAY_EXPONENT_BASE.pow((attempt - 1).toDouble()) * RETRY_BASE_DELAY_MS).toLong()
            val backoff = minOf(exponential, RETRY_MAX_DELAY_MS) + Random.nextLong(RETRY_JITTER_MS)
            val retryAfter = RetryClassifier.retryAfterMillis(response?.headers?.get(HttpHeaders.RetryAfter))
            maxOf(backoff, retryAfter)
        }
        // Each retried request carries the current retry count in x-retry-count.
        modifyRequest { request ->
            request.headers.append("x-retry-count", retryCount.toString())
        }
    }

    /**
     * Centralized exception handling for API requests.
     */
    protected fun handleApiException(e: Exception, tag: String): Result<Nothing> {
        // Both branches return a failure wrapping the same exception. Only logging differs:
        // timeouts are a warning, and any other error is logged with its stack trace.
        return when (e) {
            is HttpRequestTimeoutException,
            is SocketTimeoutException,
            is ConnectTimeoutException -> {
                GarsavanLogger.warn(tag, "Request timed out: ${e.message}")
                Result.failure(e)
            }
            else -> {
                GarsavanLogger.error(tag, "Error sending a request. ${e.message}", e)
                Result.failure(e)
            }
        }
    }
}
