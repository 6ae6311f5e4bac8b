/*
 * Exercises EventsApiClient directly against a loopback JDK HttpServer that replays scripted
 * statuses, using a controllable Clock and a debug log that records only event codes.
 * Dispatchers.Unconfined starts the client's coroutines on the calling thread, and the assertions
 * made right after queueing depend on that; checks on persistence poll instead. Each test gets a
 * fresh server and clock, and the server is stopped afterwards. Together the tests pin down the
 * ten-event and ten-second send thresholds, retries and backoff, dropping on client errors,
 * restore after a restart and eviction from a full queue.
 */
package com.garsavan.events

import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.AttributesProvider
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.testing.Clock
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Batching, retry, backoff, drops, persistence and eviction of the events client, against a scripted loopback server. */
@RunWith(RobolectricTestRunner::class)
class EventsApiClientTest {

    /** Answers each POST with the next scripted status (then 200) and records the events it got. */
    private class ScriptedServer : AutoCloseable {
        /**
         * Holds one received POST: its events, the x-retry-count header (null on a first attempt)
         * and the wall-clock receive time in milliseconds.
         */
        class Request(val events: List<JsonObject>, val retryCount: String?, val atMs: Long) {
            val ids get() = events.map { it.getValue("eventId").jsonPrimitive.content }
        }
        /**
         * Each POST takes the next status and Retry-After pair from this queue; once it is empty,
         * the reply is 200 with no header.
         */
        val replies = ConcurrentLinkedQueue<Pair<Int, String?>>()
        val requests = CopyOnWriteArrayList<Request>()
        /**
         * Port 0 lets the system choose a free port, and the server listens on loopback only.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                requests += Request(
                    body.getValue("events").jsonArray.map { it.jsonObject },
                    ex.requestHeaders.getFirst("x-retry-count"),
                    System.nanoTime() / 1_000_000,
                )
                val (status, retryAfter) = replies.poll() ?: (200 to null)
                retryAfter?.let { ex.responseHeaders.add("Retry-After", it) }
                // A length of -1 sends the status with no response body.
                ex.sendResponseHeaders(status, -1)
                ex.close()
            }
            start()
        }
        val url get() = "http://127.0.0.1:${server.address.port}"
        override fun close() = server.stop(0)
    }

    private val server = ScriptedServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    /**
     * A fake clock starting at 1,000,000 ms; tests move now forward to cross the client's time
     * thresholds without sleeping.
     */
    private val time = Clock(1_000_000L)
    private val logged = CopyOnWriteArrayList<String>()
    private val debugLog = object : RemoteDebugLog {
        override fun info(code: String, message: String, attributes: Map<String, Any?>) { logged += code }
        override fun debug(code: String, message: String, attributes: Map<String, Any?>) { logged += code }
        override fun warn(code: String, message: String, throwable: Throwable?, attributes: Map<String, Any?>) { logged += code }
        override fun error(code: String, message: String, throwable: Throwable?, attributes: Map<String, Any?>) { logged += code }
    }

    @After
    fun stop() = server.close()

    /**
     * Each call builds a new client. Calling it again over the same storage simulates a process
     * restart.
     */
    private fun client(
        storage: LocalStorage? = null,
        monitor: ConnectivityMonitor? = null,
        url: String = server.url,
    ) = EventsApiClient(
        scope, "key", url, time, ApplicationLifecycleObserver(scope, ProcessLifecycleOwner.get().lifecycle),
        localStorage = storage, connectivityMonitor = monitor, appId = "app", sdkVersion = "1", userId = "u",
        remoteDebugLog = { debugLog },
    )

    private fun event(id: String, payload: Map<String, JsonElement>? = null) =
        CustomEvent("levelUp", id, "app", 1L, "u", payload)

    /**
     * runBlocking because queueEvent suspends; events are queued one by one in the given order.
     */
    private fun EventsApiClient.queue(vararg ids: String) = runBlocking { ids.forEach { queueEvent(event(it)) } }

    private fun ids(prefix: String, n: Int) = Array(n) { "$prefix$it" }

    private fun stored(storage: LocalStorage) = runBlocking { storage.get(EventsApiClient.PERSISTENCE_KEY, "") }

    @Test
    fun sendsTenEventsAtOnceOrAfterTenSeconds() {
        val client = client()
        client.queue(*ids("a", 9))
        assertTrue(server.requests.isEmpty())
        client.queue("a9")
        // The tenth event triggers a single request carrying all ten.
        assertEquals(listOf(ids("a", 10).toList()), server.requests.map { it.ids })

        time.now += 5_000
        // 5,000 ms after the first batch, b0 alone does not trigger a send.
        client.queue("b0")
        time.now += 5_001
        // 10,001 ms after the clock's start, the time threshold sends b0 and b1 together.
        client.queue("b1")
        assertEquals(listOf("b0", "b1"), server.requests.last().ids)
        assertEquals(2, server.requests.size)
    }

    @Test
    fun retriesServerErrorsAndHonoursRetryAfter() {
        server.replies += 429 to "1"
        server.replies += 503 to null
        val client = client()
        client.queue(*ids("a", 10))

        // No retry header on the first attempt, then counts 1 and 2; the same ten ids go every
        // time.
        assertEquals(listOf(null, "1", "2"), server.requests.map { it.retryCount })
        assertEquals(1, server.requests.map { it.ids }.distinct().size)
        // The Retry-After of 1 second forces a real wait of at least 1,000 ms between the first
        // two attempts.
        assertTrue(server.requests[1].atMs - server.requests[0].atMs >= 1_000)
        // Delivered: nothing is left to send.
        runBlocking { client.flushEvents() }
        assertEquals(3, server.requests.size)
    }

    @Test
    fun aFailedBatchIsKeptAndRetriedOnlyAfterTheBackoff() {
        // 413 is treated as a retryable failure: it is logged and the batch is kept.
        server.replies += 413 to null
        val client = client()
        client.queue(*ids("a", 10))
        assertEquals(1, server.requests.size)
        assertTrue("events_send_http_error" in logged)

        // After a failure a full queue no longer forces a send; only the time threshold plus backoff does.
        client.queue(*ids("b", 10))
        // 10,500 ms after the failure the backoff still holds, even with twenty events waiting.
        time.now += 10_500
        client.queue("c0")
        assertEquals(1, server.requests.size)
        // 12,001 ms after the failure the next attempt goes out, so the backoff ends between those
        // two times.
        time.now += 1_501
        client.queue("c1")
        assertEquals(2, server.requests.size)
        // The retry carries exactly the failed batch; the b and c events wait for later requests.
        assertEquals(server.requests[0].ids, server.requests[1].ids)
    }

    @Test
    fun aRejectedBatchIsDroppedNotRetried() {
        // 400 is treated as a rejection: the batch is logged as dropped and never resent.
        server.replies += 400 to null
        val client = client()
        client.queue(*ids("a", 10))
        assertTrue("events_batch_dropped" in logged)
        runBlocking { client.flushEvents() }
        assertEquals(1, server.requests.size)
        // The client is not backed off: the next full batch goes out at once.
        client.queue(*ids("b", 10))
        assertEquals(ids("b", 10).toList(), server.requests.last().ids)
    }

    @Test
    fun unsentEventsSurviveARestartAndSentOnesDoNot() {
        val storage = InMemoryLocalStorage()
        // Nothing listens on this free port, so the send fails with an exception rather than an
        // HTTP status.
        val deadUrl = "http://127.0.0.1:${SdkTestEnv.freeLoopbackPort()}"
        val first = client(storage, url = deadUrl)
        first.queue("a0", "a1", "a2")
        runBlocking { first.flushEvents() }
        assertTrue("events_send_exception" in logged)
        // The events that could not be delivered are persisted; quoting each id avoids partial
        // matches.
        waitUntil { listOf("a0", "a1", "a2").all { "\"$it\"" in stored(storage) } }

        // The second client restores the stored events and sends them when it is constructed, with
        // nothing newly queued.
        client(storage)
        waitUntil { server.requests.isNotEmpty() && "a0" !in stored(storage) }
        assertEquals(listOf("a0", "a1", "a2"), server.requests.single().ids)
        // Delivered events are not sent again by the next process.
        client(storage).queue(*ids("b", 10))
        assertEquals(listOf(ids("b", 10).toList()), server.requests.drop(1).map { it.ids })

        // A stored queue that can't be read is reported and the client still works.
        runBlocking { storage.put(EventsApiClient.PERSISTENCE_KEY, "{broken") }
        // Restoring from unreadable storage is logged as events_restore_failed, and the client
        // then batches normally.
        val third = client(storage)
        assertTrue("events_restore_failed" in logged)
        third.queue(*ids("c", 10))
        assertEquals(ids("c", 10).toList(), server.requests.last().ids)
    }

    @Test
    fun aFullQueueEvictsItsOldestEvent() {
        // Offline through the monitor, so nothing is sent and the queue only grows.
        SdkTestEnv.setOnline(false)
        val storage = InMemoryLocalStorage()
        val client = client(storage, ConnectivityMonitor(SdkTestEnv.context))
        client.queue(*ids("e", 10_000))
        // Exactly two evictions happen, and nothing else is logged.
        assertEquals(listOf("events_queue_evicted", "events_queue_evicted"), logged)
        waitUntil { "\"e9999\"" in stored(storage) }
        // The queued eviction summary takes a slot too, so e1 goes as well.
        assertFalse("\"e0\"" in stored(storage) || "\"e1\"" in stored(storage))
        assertTrue("\"e2\"" in stored(storage))
        // The summary counts evictions per event type and in total.
        assertTrue("\"evictedEventCounts\":{\"levelUp\":2},\"totalEvictedCount\":2" in stored(storage))
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun repositoryDropsInvalidEventsAndTruncatesLongStrings() {
        // A fake provider that counts activity-time updates, so the checks can see whether an
        // event got past validation.
        val attributes = object : AttributesProvider {
            var activity = 0
            override suspend fun get() = EnvironmentAttributes(
                "1.0", "2.5.3", null, "android", "15", "b", "m", null, "phone", 1, "en", "UTC", null, "g", null, 1, 0,
            )
            override suspend fun updateActivityTime() { activity++ }
            override suspend fun refreshSession() = Unit
        }
        val repository = EventRepository(client(), "app", time, "u", "1", attributes)
        // The nested object is rejected as an IllegalArgumentException inside the Result, and the
        // activity time is not updated.
        val nested = runBlocking { repository.queueEvent(event("bad", mapOf("o" to JsonObject(emptyMap())))) }
        assertTrue(nested.exceptionOrNull() is IllegalArgumentException)
        assertEquals(0, attributes.activity)

        runBlocking { repository.queueEvent(event("good", mapOf("s" to JsonPrimitive("y".repeat(300))))) }
        // A valid event updates the activity time once.
        assertEquals(1, attributes.activity)
        // Crossing the ten-second threshold sends both queued events in one request.
        time.now += 10_001
        runBlocking { repository.queueEvent(event("next")) }
        val sent = server.requests.single().events
        assertEquals(listOf("good", "next"), sent.map { it.getValue("eventId").jsonPrimitive.content })
        // The repository truncated the 300-character string to 200 characters plus the marker
        // before queueing it.
        assertEquals("y".repeat(200) + "...[truncated]", sent[0].getValue("customPayload").jsonObject.getValue("s").jsonPrimitive.content)
    }
}
