// Stand-in replacement of the Garsavan backend for local runs and tests: not the real server.
// It answers the SDK's config calls (/smartfloors/v1/apps/{appId}/init and /fetchStrategy) from
// BackendSettings and records the batches posted to /ingest/v1/events.
package com.garsavan.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.BufferedWriter
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * The stand-in backend, on 127.0.0.1: [start] binds [requestedPort] (0 = a free port, then read
 * [port]), [stop] closes it. Every event received is appended as one JSON line to [eventsFile]
 * (emptied at [start]) and kept in [events]; every request prints one line through [log].
 */
class StubBackend(
    private val settings: BackendSettings,
    val eventsFile: File = File(DEFAULT_EVENTS_FILE),
    private val requestedPort: Int = 0,
    private val log: (String) -> Unit = { println("[stub-backend] $it") },
) : AutoCloseable {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var writer: BufferedWriter? = null
    private val recorded = mutableListOf<JsonObject>()

    /** The bound port; valid after [start]. */
    val port: Int get() = checkNotNull(server) { "StubBackend is not started" }.address.port

    /** `http://127.0.0.1:<port>`, the base endpoint the SDK's clients are given. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The event records received since [start], as written to [eventsFile]. */
    val events: List<JsonObject> get() = synchronized(recorded) { recorded.toList() }

    fun start(): StubBackend {
        check(server == null) { "StubBackend already started" }
        eventsFile.absoluteFile.parentFile?.mkdirs()
        writer = eventsFile.bufferedWriter()
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        executor = pool
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            setExecutor(pool)
            start()
        }
        log("listening on $baseUrl (apps: ${settings.apps.keys.joinToString()}; events -> ${eventsFile.path})")
        return this
    }

    fun stop() {
        val s = server ?: return
        s.stop(0)
        executor?.shutdown()
        synchronized(recorded) { writer?.close() }
        server = null
        log("stopped")
    }

    override fun close() = stop()

    private class HttpError(val status: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val requestId = UUID.randomUUID().toString()
        val path = exchange.requestURI.path
        val (status, body, summary) = try {
            if (exchange.requestMethod != "POST") throw HttpError(405, "only POST is supported")
            val config = CONFIG_PATH.matchEntire(path)
            when {
                config != null -> {
                    val (appId, call) = config.destructured
                    val app = authorize(exchange, appId)
                    val request = readJsonObject(exchange)
                    if (call == "init") init(appId, app, request) else fetchStrategy(app, request)
                }
                path == EVENTS_PATH -> ingest(exchange, requestId)
                else -> throw HttpError(404, "no such endpoint: $path")
            }
        } catch (e: HttpError) {
            Triple(e.status, buildJsonObject { put("error", e.message) }, e.message.orEmpty())
        } catch (e: Exception) {
            Triple(500, buildJsonObject { put("error", e.toString()) }, e.toString())
        }
        val retry = exchange.requestHeaders.getFirst("x-retry-count")?.let { " retry=$it" }.orEmpty()
        log("${exchange.requestMethod} $path -> $status $summary (req=$requestId$retry)")
        val bytes = JsonObject(body + ("requestId" to JsonPrimitive(requestId))).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.responseHeaders.add("X-Request-Id", requestId)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // Unknown app -> 404, missing or wrong X-API-KEY -> 401: both non-retryable for RetryClassifier.
    private fun authorize(exchange: HttpExchange, appId: String): AppSettings {
        val app = settings.apps[appId] ?: throw HttpError(404, "unknown app id: $appId")
        val key = exchange.requestHeaders.getFirst(API_KEY_HEADER)
        if (key != app.apiKey) throw HttpError(401, "wrong or missing $API_KEY_HEADER for app $appId")
        return app
    }

    private fun readJsonObject(exchange: HttpExchange): JsonObject {
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding")?.contains("gzip") == true
        val text = (if (gzip) GZIPInputStream(exchange.requestBody) else exchange.requestBody)
            .readBytes().toString(Charsets.UTF_8)
        return runCatching { Json.parseToJsonElement(text) as JsonObject }
            .getOrElse { throw HttpError(400, "body is not a JSON object") }
    }

    private fun JsonObject.string(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
            ?: throw HttpError(400, "missing string field '$key'")

    private fun JsonObject.requireObject(key: String): JsonObject =
        this[key] as? JsonObject ?: throw HttpError(400, "missing object field '$key'")

    private fun init(appId: String, app: AppSettings, request: JsonObject): Triple<Int, JsonObject, String> {
        val userId = request.string("userId")
        val device = request.requireObject("deviceInfo")
        val holdout = app.isHoldout(appId, userId)
        val body = buildJsonObject {
            put("inHoldout", holdout)
            app.applovin?.let { put("applovin", mediationJson(it, withKey = true)) }
            app.levelplay?.let { put("levelplay", mediationJson(it, withKey = false)) }
            put("adUnitsRegistered", buildJsonObject {
                FORMAT_KEYS.forEach { format ->
                    put(format, buildJsonArray {
                        app.formats[format]?.adUnits?.forEach { unit ->
                            add(buildJsonObject {
                                put("mediator", unit.mediator)
                                put("adUnitId", unit.adUnitId)
                                put("isFallback", unit.isFallback)
                            })
                        }
                    })
                }
            })
        }
        val group = if (holdout) "HOLDOUT" else "TRIAL"
        return Triple(200, body, "app=$appId user=$userId group=$group bucket=${app.bucketOf(appId, userId)} " +
            "holdoutBelow=${app.holdoutThreshold()} sdk=${device.text("garsavanNativeSdk")}")
    }

    private fun mediationJson(m: MediationSettings, withKey: Boolean) = buildJsonObject {
        put("autoRetryHighCpm", m.autoRetryHighCpm)
        put("backToBackHighCpm", m.backToBackHighCpm)
        if (withKey && m.overrideBidFloorKey != null) put("overrideBidFloorKey", m.overrideBidFloorKey)
    }

    private fun fetchStrategy(app: AppSettings, request: JsonObject): Triple<Int, JsonObject, String> {
        val userId = request.string("userId")
        val clientRequestId = request.string("requestId")
        val country = request.requireObject("deviceInfo").text("countryCode")
        val formats = FORMAT_KEYS.mapNotNull { key -> app.formats[key]?.let { key to it } }
        val body = buildJsonObject {
            put("settings", buildJsonObject {
                formats.forEach { (key, f) ->
                    put(key, buildJsonObject {
                        f.cooldownSeconds?.let { put("cooldownSeconds", it) }
                        f.lowCpmShowPercentage?.let { put("lowCpmShowPercentage", it) }
                        f.swapRvInter?.let { put("swapRvInter", it) }
                    })
                }
            })
            put("adUnits", buildJsonObject {
                formats.forEach { (key, f) ->
                    // Highest floor first; the SDK sorts again and elects the fallback itself.
                    put(key, buildJsonArray {
                        f.adUnits.sortedByDescending { it.bidFloor }.forEach { unit ->
                            add(buildJsonObject {
                                put("adUnitId", unit.adUnitId)
                                put("bidFloor", unit.bidFloor)
                                unit.overrideBidFloor?.let { put("overrideBidFloor", it) }
                                put("isFallback", unit.isFallback)
                                put("inCooldownGroup", unit.inCooldownGroup)
                                unit.timeoutSecs?.let { put("timeoutSecs", it) }
                            })
                        }
                    })
                }
            })
        }
        val counts = formats.joinToString(",") { (key, f) -> "$key:${f.adUnits.size}" }
        return Triple(200, body, "user=$userId clientRequestId=$clientRequestId country=$country units[$counts]")
    }

    private fun ingest(exchange: HttpExchange, requestId: String): Triple<Int, JsonObject, String> {
        val query = parseQuery(exchange.requestURI.rawQuery)
        val appId = query["appId"] ?: throw HttpError(400, "missing query parameter appId")
        authorize(exchange, appId)
        val meta = listOf("userId", "sdkVersion", "platform").associateWith {
            query[it]?.takeIf { v -> v.isNotBlank() } ?: throw HttpError(400, "missing query parameter $it")
        }
        val events = readJsonObject(exchange)["events"] as? JsonArray
            ?: throw HttpError(400, "missing array field 'events'")
        if (events.any { it !is JsonObject }) throw HttpError(400, "every event must be a JSON object")
        val receivedAt = System.currentTimeMillis()
        val records = events.map { event ->
            JsonObject(
                mapOf(
                    "receivedAt" to JsonPrimitive(receivedAt),
                    "requestId" to JsonPrimitive(requestId),
                    "appId" to JsonPrimitive(appId),
                ) + meta.mapValues { JsonPrimitive(it.value) } + ("event" to event),
            )
        }
        synchronized(recorded) {
            val out = checkNotNull(writer) { "StubBackend is stopped" }
            records.forEach { out.write(it.toString()); out.newLine() }
            out.flush()
            recorded += records
        }
        val types = events.joinToString(",") { (it as JsonObject).text("eventType") ?: "?" }
        return Triple(200, buildJsonObject { put("accepted", events.size) },
            "app=$appId user=${meta["userId"]} ${events.size} event(s) [$types]")
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        const val API_KEY_HEADER = "X-API-KEY"
        const val EVENTS_PATH = "/ingest/v1/events"
        const val DEFAULT_SETTINGS_FILE = "stubs/backend/settings.json"
        const val DEFAULT_EVENTS_FILE = "target/backend-events.jsonl"
        private val CONFIG_PATH = Regex("/smartfloors/v1/apps/([^/]+)/(init|fetchStrategy)")

        /** A backend serving [settingsFile] (default [DEFAULT_SETTINGS_FILE], relative to the working dir). */
        fun fromFile(
            settingsFile: File = File(DEFAULT_SETTINGS_FILE),
            eventsFile: File = File(DEFAULT_EVENTS_FILE),
            port: Int = 0,
        ): StubBackend = StubBackend(BackendSettings.load(settingsFile), eventsFile, port)
    }
}
