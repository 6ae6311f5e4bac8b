package com.garsavan.internal.debug

import com.garsavan.internal.backend.BaseApiClient
import com.garsavan.internal.backend.TimeoutConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * HTTP client for sending debug logs to Axiom API.
 *
 * @param baseUrl The Axiom API base URL (e.g., "https://api.axiom.co")
 * @param dataset The Axiom dataset name to send logs to
 * @param token The Axiom API token with ingest permissions
 * @param engine HTTP client engine (defaults to OkHttp for Android)
 *
 * @see DebugLogClient
 */
internal class AxiomDebugLogClient(
    private val baseUrl: String,
    private val dataset: String,
    private val token: String,
    engine: HttpClientEngine = OkHttp.create()
) : BaseApiClient(
    engine,
    TimeoutConfig(30_000, 60_000, 120_000),
    false
), DebugLogClient {

    override suspend fun send(jsonBody: String): Boolean {
        return try {
            // Send log to Axiom ingest endpoint
            val response = client.post("$baseUrl/v1/ingest/$dataset") {
                headers {
                    append(HttpHeaders.Authorization, "Bearer $token")
                }
                // Qualified to pass the client's contentType property, not the request builder's
                // own.
                contentType(this@AxiomDebugLogClient.contentType)
                setBody(jsonBody)
            }

            // Only 2xx statuses count as sent.
            response.status.isSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }
}
