/*
 * Sends JSON POST requests to two per-app configuration endpoints and turns each outcome into a
 * Result. Both request methods follow the same path: they switch to the IO dispatcher, post the
 * request body with the API key header and the chosen policy, then handle one of three outcomes. A
 * non-2xx status becomes a failure built here, a body that will not decode becomes a failure
 * carrying the decode exception, and any other exception goes to handleApiException. The two URLs
 * are fixed at construction, while remoteDebugLog is looked up again for each report.
 */
package com.garsavan.internal.backend

import androidx.annotation.VisibleForTesting
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * Client for the config orchestration endpoints.
 *
 * - `POST /smartfloors/v1/apps/{appId}/init` — uses [FAST_POLICY] unless the caller supplies a
 *   [RequestPolicy].
 * - `POST /smartfloors/v1/apps/{appId}/fetchStrategy` — uses [BACKGROUND_POLICY] by default.
 *
 * Every call applies a [RequestPolicy]; exceptions are reported as failure events with a
 * [RequestPhase] + retryable classification and returned as a failed [Result].
 */
internal class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseEndpoint: String,
    engine: HttpClientEngine = OkHttp.create(),
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : BaseApiClient(engine) {

    // Both URLs are built once from the constructor arguments, so baseEndpoint "B" with appId "7"
    // gives "B/smartfloors/v1/apps/7/init"; baseEndpoint and appId are inserted exactly as given.
    private val initUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/init"
    private val fetchStrategyUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/fetchStrategy"

    // The caller's coroutine suspends while the work runs on the IO dispatcher of a newly created
    // DispatcherProvider, and the result comes back as the value of withContext.
    suspend fun fetchInit(
        request: ConfigInitRequest,
        policy: RequestPolicy = FAST_POLICY,
    ): Result<ConfigInitResponse> =
        withContext(DispatcherProvider().io) {
            GarsavanLogger.info(TAG, "Calling Init: $initUrl")
            try {
                val response = client.post(initUrl) {
                    contentType(contentType)
                    header(API_KEY_HEADER, apiKey)
                    setBody(request)
                    // The policy is applied per request, so two calls on the same client can use
                    // different timeouts and retry counts.
                    applyPolicy(policy)
                }

                // isSuccess accepts only 200 to 299, so redirects left unfollowed and all 4xx and
                // 5xx responses land here; the error body is read only so it can be written to the
                // local log.
                if (!response.status.isSuccess()) {
                    val errorBody = response.bodyAsText()
                    GarsavanLogger.warn(TAG, "Init failed with status ${response.status}: $errorBody")
                    // The retryable flag here is computed from the numeric status code, while the
                    // exception paths below compute it from the thrown exception.
                    remoteDebugLog().error(
                        code = "config_init_http_error",
                        message = "Config Init returned non-success status",
                        attributes = mapOf(
                            "status" to response.status.value,
                            "phase" to RequestPhase.REQUEST.wireValue,
                            "retryable" to RetryClassifier.isRetryable(response.status.value),
                        ),
                    )
                    // The failure carries only the status text, not the error body, so callers
                    // cannot inspect the server's message.
                    return@withContext Result.failure(Exception("Init failed: HTTP ${response.status}"))
                }

                val responseText = response.bodyAsText()
                GarsavanLogger.info(TAG, "Init response: $responseText")
                // This nested try keeps decode errors apart from transport errors, so they are
                // reported with the DECODE phase instead of the phase the outer handler would
                // derive.
                val result = try {
                    json.decodeFromString<ConfigInitResponse>(responseText)
                } catch (e: CancellationException) {
                    // Rethrowing cancellation keeps coroutine cancellation propagating instead of
                    // turning it into a failed Result.
                    throw e
                } catch (e: Exception) {
                    GarsavanLogger.error(TAG, "Failed to decode Init response", e)
                    remoteDebugLog().error(
                        code = "config_init_exception",
                        message = "Config Init response could not be decoded",
                        throwable = e,
                        attributes = mapOf(
                            "phase" to RequestPhase.DECODE.wireValue,
                            "retryable" to RetryClassifier.isRetryable(e),
                        ),
                    )
                    // A decode failure returns the raw exception and bypasses handleApiException,
                    // unlike errors thrown by the request itself.
                    return@withContext Result.failure(e)
                }
                return@withContext Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                remoteDebugLog().error(
                    code = "config_init_exception",
                    message = "Config Init request threw",
                    throwable = e,
                    attributes = mapOf(
                        "phase" to RetryClassifier.phaseOf(e).wireValue,
                        "retryable" to RetryClassifier.isRetryable(e),
                    ),
                )
                // Only this path converts the exception through handleApiException, after the
                // remote report has been sent.
                return@withContext handleApiException(e, TAG)
            }
        }

    // Mirrors fetchInit step for step, differing only in URL, response type, event codes and
    // default policy, so a change to one flow usually needs the same change in the other.
    suspend fun fetchStrategy(
        request: FetchStrategyRequest,
        policy: RequestPolicy = BACKGROUND_POLICY,
    ): Result<FetchStrategyResponse> =
        withContext(DispatcherProvider().io) {
            GarsavanLogger.info(TAG, "Calling Fetch Strategy: $fetchStrategyUrl")
            try {
                val response = client.post(fetchStrategyUrl) {
                    contentType(contentType)
                    header(API_KEY_HEADER, apiKey)
                    setBody(request)
                    applyPolicy(policy)
                }

                // As with Init, a non-2xx status is reported with the REQUEST phase and a
                // status-based retryable flag, and its body reaches only the local log.
                if (!response.status.isSuccess()) {
                    val errorBody = response.bodyAsText()
                    GarsavanLogger.warn(TAG, "Fetch Strategy failed with status ${response.status}: $errorBody")
                    remoteDebugLog().error(
                        code = "config_fetch_strategy_http_error",
                        message = "Fetch Strategy returned non-success status",
                        attributes = mapOf(
                            "status" to response.status.value,
                            "phase" to RequestPhase.REQUEST.wireValue,
                            "retryable" to RetryClassifier.isRetryable(response.status.value),
                        ),
                    )
                    return@withContext Result.failure(Exception("Fetch Strategy failed: HTTP ${response.status}"))
                }

                val responseText = response.bodyAsText()
                GarsavanLogger.info(TAG, "Fetch Strategy response: $responseText")
                val result = try {
                    // Decode errors are reported under the DECODE phase and returned as-is,
                    // without handleApiException.
                    json.decodeFromString<FetchStrategyResponse>(responseText)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    GarsavanLogger.error(TAG, "Failed to decode Fetch Strategy response", e)
                    remoteDebugLog().error(
                        code = "config_fetch_strategy_exception",
                        message = "Fetch Strategy response could not be decoded",
                        throwable = e,
                        attributes = mapOf(
                            "phase" to RequestPhase.DECODE.wireValue,
                            "retryable" to RetryClassifier.isRetryable(e),
                        ),
                    )
                    return@withContext Result.failure(e)
                }
                return@withContext Result.success(result)
            } catch (e: CancellationException) {
                // Cancellation is rethrown here too, so a cancelled fetch never yields a failed
                // Result.
                throw e
            } catch (e: Exception) {
                remoteDebugLog().error(
                    code = "config_fetch_strategy_exception",
                    message = "Fetch Strategy request threw",
                    throwable = e,
                    attributes = mapOf(
                        "phase" to RetryClassifier.phaseOf(e).wireValue,
                        "retryable" to RetryClassifier.isRetryable(e),
                    ),
                )
                // Transport-level failures are reported with the phase from phaseOf before
                // handleApiException builds the returned failure.
                return@withContext handleApiException(e, TAG)
            }
        }

    companion object {
        private const val TAG = "ConfigApiClient"

        /**
         * The header name under which apiKey is sent on both endpoints.
         */
        @VisibleForTesting
        internal const val API_KEY_HEADER = "X-API-KEY"

        /** Default policy for Init: short timeouts, up to three attempts. */
        internal val FAST_POLICY = RequestPolicy(
            requestTimeoutMs = 10_000L,
            socketTimeoutMs = 5_000L,
            maxRetries = 2,
        )

        /** Default policy for the background strategy fetch: long timeouts, a single attempt. */
        internal val BACKGROUND_POLICY = RequestPolicy(
            requestTimeoutMs = 45_000L,
            socketTimeoutMs = 45_000L,
            maxRetries = 0,
        )
    }
}
