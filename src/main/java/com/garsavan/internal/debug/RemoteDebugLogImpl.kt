package com.garsavan.internal.debug

import com.garsavan.internal.backend.model.correctPayloadStrings
import com.garsavan.internal.backend.model.toJsonMap
import com.garsavan.internal.backend.model.truncate
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Production implementation of [RemoteDebugLog].
 *
 * Send pipeline:
 *  1. [TokenBucket.tryAcquire] gates the call site. Denied calls are
 *     dropped; the drop is debug-logged once per call.
 *  2. On accept, we launch a coroutine on [scope] that builds the
 *     payload and sends it through [client]. Errors are swallowed,
 *     cancellation is propagated.
 *
 * Body build pipeline:
 *  - `eventType` is always the literal string `"sdkDebugLog"`.
 *  - Environment attributes come first, then the caller context under
 *    `ctx`, then the structured fields.
 */
internal class RemoteDebugLogImpl(
    private val scope: CoroutineScope,
    private val client: DebugLogClient,
    private val eventRepository: EventRepository,
    private val appId: String,
    private val userId: String,
    private val sdkVersion: String,
    private val isHoldoutProvider: () -> Boolean,
    private val bucket: TokenBucket = TokenBucket(capacity = 10, refillPerSecond = 1.0),
    private val timeProvider: () -> Long = { System.currentTimeMillis() },
) : RemoteDebugLog {

    // Null-valued fields are left out of encoded bodies.
    private val json = Json { explicitNulls = false }

    // Serialises sends so only one is in flight at a time.
    private val sendMutex = Mutex()

    override fun info(code: String, message: String, attributes: Map<String, Any?>) {
        dispatch(RemoteDebugLog.Severity.INFO, code, message, error = null, attributes)
    }

    override fun debug(code: String, message: String, attributes: Map<String, Any?>) {
        dispatch(RemoteDebugLog.Severity.DEBUG, code, message, error = null, attributes)
    }

    override fun warn(
        code: String,
        message: String,
        throwable: Throwable?,
        attributes: Map<String, Any?>,
    ) {
        dispatch(RemoteDebugLog.Severity.WARN, code, message, throwable, attributes)
    }

    override fun error(
        code: String,
        message: String,
        throwable: Throwable?,
        attributes: Map<String, Any?>,
    ) {
        dispatch(RemoteDebugLog.Severity.ERROR, code, message, throwable, attributes)
    }

    private fun dispatch(
        severity: RemoteDebugLog.Severity,
        code: String,
        message: String,
        error: Throwable?,
        context: Map<String, Any?>,
    ) {
        // Checked on the calling thread before any coroutine or body exists, so a throttled call
        // costs only the bucket check and one debug log line.
        if (!bucket.tryAcquire()) {
            GarsavanLogger.debug(
                TAG,
                "remoteDebugLog throttled: code=$code"
            )
            return
        }
        scope.launch {
            try {
                // The body is built outside the lock, so only client.send is serialised and
                // concurrent builds do not queue behind a slow send.
                val body = buildBody(severity, code, message, error, context)
                sendMutex.withLock {
                    client.send(body)
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation of scope working; the kotlinx coroutine
                // cancellation exception is this same JVM type, so the catch-all below must not
                // swallow it.
                throw e
            } catch (e: Throwable) {
                // Never throw from this path. Even a malformed context
                // (non-serialisable value) must not escape into the
                // calling thread.
            }
        }
    }

    private suspend fun buildBody(
        severity: RemoteDebugLog.Severity,
        code: String,
        message: String,
        error: Throwable?,
        context: Map<String, Any?>,
    ): String {
        // Any failure reading or converting environment attributes drops them, and the log is
        // still sent with ctx and the structured fields.
        val envAttrs = runCatching {
            eventRepository.getEnvironmentAttributes().toJsonMap(false)
                .correctPayloadStrings("sdkDebugLog")
        }.getOrDefault(emptyMap())

        // Compose `attributes` — env attributes at the top, `ctx`
        // sub-object holding caller context, then structured fields
        // appended LAST.
        val ts = timeProvider()
        // The holdout hint is read once; a failing provider yields null.
        val isHoldoutAsJson: JsonElement = isHoldoutAsJson()
        // Truncate every SDK-emitted string.
        val errorKindName = error?.javaClass?.name?.truncate()
        val errorMessageStr = error?.message?.truncate()
        // Stack traces get their own 4000-character cap instead of the default truncate limit.
        val stackTraceStr = error?.stackTraceToString()
            ?.truncate(MAX_STACK_LENGTH)
        val structuredFields = DebugLogStructuredFields(
            eventType = EVENT_TYPE,
            userId = userId.truncate(),
            appId = appId.truncate(),
            sdkVersion = sdkVersion.truncate(),
            timestamp = ts,
            isHoldout = isHoldoutAsJson,
            code = code.truncate(),
            message = message.truncate(),
            errorType = errorKindName,
            errorMessage = errorMessageStr,
            errorStack = stackTraceStr,
        )
        // Serialize the data class via the json config
        // (explicitNulls=false), so null fields are dropped.
        val structuredJson = json.encodeToJsonElement(
            DebugLogStructuredFields.serializer(),
            structuredFields,
        ).jsonObject

        // Only the first 20 entries in the map's iteration order are kept. A null value becomes ""
        // rather than being omitted.
        val contextJson: JsonObject = buildJsonObject {
            // Values are stringified and truncated; keys are kept as given.
            context.entries.take(MAX_CONTEXT_KEYS).forEach { (k, v) ->
                put(k, JsonPrimitive((v?.toString() ?: "").truncate()))
            }
        }

        val attributes = buildJsonObject {
            envAttrs.forEach { (k, v) -> put(k, v) }
            // An env attribute named "ctx" is replaced here by the caller context.
            put("ctx", contextJson)
            // Put replaces an existing key, so structured fields written last win over any env
            // attribute or the ctx entry with the same name.
            structuredJson.forEach { (k, v) -> put(k, v) }
        }

        val entry = DebugLogEnvelope(
            data = DebugLogData(
                service = SERVICE,
                severity = severity.name,
                payload = attributes,
            ),
        )
        // The envelope is sent as a one-element JSON array, for example [{"data":{...}}].
        return "[${json.encodeToString(DebugLogEnvelope.serializer(), entry)}]"
    }

    private fun isHoldoutAsJson(): JsonElement =
        runCatching { isHoldoutProvider() }.getOrNull()?.let { JsonPrimitive(it) } ?: JsonNull

    private companion object {
        const val TAG = "RemoteDebugLog"
        const val EVENT_TYPE = "sdkDebugLog"
        const val SERVICE = "sdk-debug"
        // Maximum number of caller context entries sent.
        const val MAX_CONTEXT_KEYS = 20
        const val MAX_STACK_LENGTH = 4000
    }
}
