/*
 * Buffers analytics events in memory, mirrors the buffer to local storage and posts it to an
 * ingest endpoint in batches of up to ten, with backoff after failures. queueEvent inserts into an
 * access-ordered map keyed by event id. Depending on queue size, elapsed time and the failure
 * count, it then calls sendEvents, which copies the head of the queue, posts it outside the queue
 * lock and removes those ids only after a success or a permanent rejection. queueMutex guards the
 * map and the eviction bookkeeping, while sendMutex keeps one batch in flight. Persistence is
 * debounced on enqueue and immediate after removals and on app pause, and the stored list is
 * reloaded and flushed at construction.
 */
package com.garsavan.internal.backend

import androidx.annotation.VisibleForTesting
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.EventEvictionEvent
import com.garsavan.internal.backend.model.EventsRequest
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * localStorage and connectivityMonitor may be null. Without storage every persist step returns at
 * once and nothing is restored. Without a monitor the offline checks compare null with false, so
 * the device is treated as online. remoteDebugLog is a factory that is invoked at each report
 * rather than captured once.
 */
internal class EventsApiClient(
    private val scope: CoroutineScope,
    private val apiKey: String,
    baseEndpoint: String,
    private val timeProvider: TimeProvider,
    applicationLifecycleObserver: ApplicationLifecycleObserver,
    engine: HttpClientEngine = OkHttp.create(),
    private val localStorage: LocalStorage? = null,
    private val connectivityMonitor: ConnectivityMonitor? = null,
    private val appId: String,
    sdkVersion: String,
    private val userId: String,
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : BaseApiClient(
        engine = engine,
        timeoutConfig = TimeoutConfig(
            connectMs = 60_000L,
            socketMs = 60_000L,
            requestMs = 120_000L,
        ),
    ) {
    // Built once here, so the query parameters stay fixed for the client's lifetime.
    private val url: String = buildIngestUrl(baseEndpoint, appId, sdkVersion, userId)

    // Time tracking for event sending logic
    @Volatile
    private var lastDispatchAttemptTime: Long = timeProvider.currentTimeMillis() // Initialize with current time
    // Counts consecutive failed sends. Non-success responses and exceptions raise it, and a
    // success, an empty queue or a reconnect resets it to 0. An undeliverable drop leaves it
    // unchanged.
    @Volatile
    private var failCount: Int = 0 // Track consecutive failures for exponential backoff
    private val random = Random.Default

    // Keyed by eventId, so queuing an id that is already present replaces its event instead of
    // adding a duplicate. The third argument selects access order: a put of an existing key moves
    // it to the tail, and values iterates from the least recently accessed entry, which sendEvents
    // treats as the head.
    private val eventQueue: LinkedHashMap<String, BaseEvent> = object : LinkedHashMap<String, BaseEvent>(EVENT_QUEUE_MAX_SIZE, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, BaseEvent>?): Boolean {
            // LinkedHashMap calls this only after inserting a new key, with size already counting
            // that key. Reaching EVENT_QUEUE_MAX_SIZE removes the head entry.
            val shouldRemove = size >= EVENT_QUEUE_MAX_SIZE
            if (shouldRemove) {
                // Counts accumulate per eventType, e.g. evicting two events of type "click" yields
                // {"click": 2}. The summary event is written only by the next queueEvent, so
                // evictions during restore wait for it.
                eldest?.let { evictedEventCounts.merge(it.value.eventType, 1, Int::plus) }
                GarsavanLogger.warn(TAG, "Event queue size reached: $size/$EVENT_QUEUE_MAX_SIZE - oldest event will be removed")
                remoteDebugLog().error(
                    code = "events_queue_evicted",
                    message = "Event queue full; oldest event evicted",
                    attributes = mapOf("size" to size, "max" to EVENT_QUEUE_MAX_SIZE),
                )
            }
            return shouldRemove
        }
    }

    // Evicted events by type, summarized in one queued EventEvictionEvent until that event is
    // delivered. Guarded by queueMutex, like the queue.
    private val evictedEventCounts = mutableMapOf<String, Int>()
    // Id of the queued summary event, reused so that updates overwrite the same entry; null when
    // no summary is pending.
    private var evictionEventId: String? = null

    // Guards eventQueue, evictedEventCounts and evictionEventId. It is held only for in-memory
    // steps and never across the HTTP call.
    private val queueMutex = Mutex()
    // Held for a whole send, including the request, so at most one batch is in flight.
    private val sendMutex = Mutex()

    // Updated only when a write succeeds.
    @Volatile private var lastPersistTime: Long = 0L
    // The delayed write scheduled by debouncePersistQueue; it is cancelled when a write happens
    // sooner.
    private var pendingPersistJob: Job? = null

    companion object {
        private const val TAG = "EventsApiClient"
        const val PERSISTENCE_KEY = "event_queue"
        /**
         * Minimum gap since the last dispatch attempt before queueEvent sends on time alone; the
         * backoff is added on top.
         */
        private const val DISPATCH_TIME_THRESHOLD_MS = 10_000L
        /**
         * Serves both as the batch size per request and as the queue length that triggers an early
         * send when there are no failures.
         */
        private const val EVENT_QUEUE_SIZE_THRESHOLD = 10
        private const val EVENT_QUEUE_MAX_SIZE = 10_000
        /**
         * Cap applied before jitter, so once capped the delay lies between 150 and 300 seconds.
         */
        private const val MAX_BACKOFF_MS = 300_000L // 5 minutes max
        private const val PERSIST_DEBOUNCE_MS = 1_000L
        private const val MAX_LOGGED_BODY_CHARS = 200
        private const val PLATFORM = "android"
        /**
         * Stores the queue as a list of polymorphic BaseEvent with the subtype name under "_type".
         * ignoreUnknownKeys lets stored entries with fields the current classes lack still decode.
         */
        private val persistenceJson =
            Json {
                ignoreUnknownKeys = true
                classDiscriminator = "_type"
            }

        /**
         * Keeps log and report payloads bounded: a 500-character body becomes its first 200
         * characters followed by "… (500 chars)".
         */
        private fun truncateForLog(value: String): String =
            if (value.length <= MAX_LOGGED_BODY_CHARS) {
                value
            } else {
                value.take(MAX_LOGGED_BODY_CHARS) + "… (${value.length} chars)"
            }

        /**
         * Example: enc turns "a b+c" into "a%20b%2Bc". URLEncoder first yields "a+b%2Bc", and only
         * the plus that stands for the space is left to replace. baseEndpoint is inserted as
         * given.
         */
        @VisibleForTesting
        internal fun buildIngestUrl(
            baseEndpoint: String,
            appId: String,
            sdkVersion: String,
            userId: String,
        ): String =
            "$baseEndpoint/ingest/v1/events" +
                "?appId=${enc(appId)}&sdkVersion=${enc(sdkVersion)}" +
                "&userId=${enc(userId)}&platform=$PLATFORM"

        // Form-encodes a trimmed query value, using %20 for spaces.
        private fun enc(value: String): String =
            URLEncoder.encode(value.trim(), "UTF-8").replace("+", "%20")
    }

    init {
        // On pause the pending debounced write is dropped in favour of an immediate one, so the
        // disk copy is current before any network work. The flush is skipped only when the monitor
        // reports offline.
        applicationLifecycleObserver.addOnPauseListener {
            scope.launch {
                pendingPersistJob?.cancel()
                pendingPersistJob = null
                persistQueue()
                if (connectivityMonitor?.isOnline() == false) {
                    GarsavanLogger.info(TAG, "App paused, offline — events persisted to disk")
                } else {
                    flushEvents()
                }
            }
        }

        // Load persisted events at startup
        if (localStorage != null) {
            // Restore runs asynchronously, so events queued before it completes sit ahead of the
            // restored ones.
            scope.launch {
                try {
                    val json = localStorage.get(PERSISTENCE_KEY, "")
                    if (json.isNotEmpty()) {
                        val persisted = persistenceJson.decodeFromString(ListSerializer(BaseEvent.serializer()), json)
                        queueMutex.withLock {
                            // Restored events are inserted by id, replacing any queued event with
                            // the same id, and can trigger eviction like any other insert.
                            persisted.forEach { eventQueue[it.eventId] = it }
                        }
                        // The following flush is capped at the restored count: 25 restored events
                        // allow three batch attempts (at counts 0, 10 and 20) before the loop
                        // stops.
                        GarsavanLogger.info(TAG, "Restored ${persisted.size} persisted events")

                        // Immediately flush restored events
                        flushEvents(maxEvents = persisted.size)
                    }
                } catch (e: Exception) {
                    // Any decode or storage error is logged and reported, and the client continues
                    // with whatever is in memory.
                    GarsavanLogger.warn(TAG, "Failed to restore persisted events: ${e.message}")
                    remoteDebugLog().error(
                        code = "events_restore_failed",
                        message = "Failed to restore persisted events",
                        throwable = e,
                    )
                }
            }
        }

        // Reconnecting clears the backoff and makes a non-blocking attempt, which is skipped if a
        // send is already running.
        connectivityMonitor?.addOnConnectedListener {
            GarsavanLogger.info(TAG, "Network reconnected, triggering event send")
            failCount = 0
            scope.launch {
                sendEvents(awaitLock = false)
            }
        }
    }

    // Returns 2^failCount seconds, capped at MAX_BACKOFF_MS and scaled by a random factor from 0.5
    // to 1.0. For failCount 3 the base is 8,000 ms, giving 4,000–8,000 ms. From failCount 9 on,
    // 512,000 ms is capped to 300,000 ms. Very large counts saturate in toLong and are still
    // capped. Each call draws new jitter.
    private fun getFailTimeOffset(): Long {
        if (failCount == 0) return 0L
        val exponentialBackoff = (2.0.pow(failCount.toDouble()) * 1_000).toLong()
        val cappedBackoff = exponentialBackoff.coerceAtMost(MAX_BACKOFF_MS)
        val jitterFactor = 0.5 + (random.nextDouble() * 0.5) // 50% to 100%
        return (cappedBackoff * jitterFactor).toLong()
    }

    // Sends batches back to back, waiting for the send lock each time, until the queue is empty, a
    // send fails or maxEvents is reached. eventsSent grows by the batch size per successful call,
    // even when the batch was smaller or was dropped as undeliverable.
    @VisibleForTesting
    internal suspend fun flushEvents(maxEvents: Int? = null) {
        GarsavanLogger.info(TAG, "Flushing events${maxEvents?.let { " (max $it)" } ?: ""}")
        var eventsSent = 0

        while (true) {
            val hasEvents = queueMutex.withLock { eventQueue.isNotEmpty() }
            if (!hasEvents || (maxEvents != null && eventsSent >= maxEvents)) break

            val result = sendEvents(awaitLock = true)
            // Failure includes being offline, so the loop stops instead of spinning; the events
            // stay queued for a later trigger.
            if (result.isFailure) break
            eventsSent += EVENT_QUEUE_SIZE_THRESHOLD
        }
    }

    // Returns success once the event is queued; the result of any send it triggers is not passed
    // on.
    suspend fun queueEvent(event: BaseEvent): Result<Boolean> {
        return withContext(scope.coroutineContext) {
            GarsavanLogger.debug(TAG, "Queuing event: $event")
            val currentQueueSize = queueMutex.withLock {
                eventQueue[event.eventId] = event
                // Writing the summary after the new event keeps its counts current, including any
                // eviction the new event just caused.
                if (evictedEventCounts.isNotEmpty()) queueEvictionEvent()
                eventQueue.size
            }
            // Called outside queueMutex because persistQueue takes that lock itself and Mutex is
            // not reentrant.
            debouncePersistQueue()

            val currentTimeMillis = timeProvider.currentTimeMillis()
            val timeSinceLastDispatchAttempt = currentTimeMillis - lastDispatchAttemptTime

            // Example with failCount 0: if the last attempt was 4 s ago, the threshold is 10,000
            // ms, so 3 queued events wait and the log reports 6 s remaining. A tenth event would
            // send at once. lastDispatchAttemptTime starts at construction, so the first send on
            // time alone needs 10 s after that.
            val durationThreshold = DISPATCH_TIME_THRESHOLD_MS + getFailTimeOffset()

            // A queue past the size threshold only forces a send when there are no
            // recorded failures; otherwise only the elapsed time (including backoff) does.
            val queueIsBig = currentQueueSize >= EVENT_QUEUE_SIZE_THRESHOLD && failCount == 0
            // Strictly greater, so exactly 10,000 ms elapsed still defers.
            val timeThresholdReached = timeSinceLastDispatchAttempt > durationThreshold
            if (queueIsBig || timeThresholdReached) {
                // Non-blocking: if another send holds the lock, this call returns without sending.
                sendEvents(awaitLock = false)
            } else if (currentQueueSize > 0) {
                val remainingMs = durationThreshold - timeSinceLastDispatchAttempt
                // The backoff shown here comes from a new jitter draw, so it can differ from the
                // one used in durationThreshold.
                GarsavanLogger.debug(
                    TAG,
                    "Send deferred: ${remainingMs / 1000}s remaining " +
                        "(queue=$currentQueueSize, failCount=$failCount, " +
                        "backoff=${getFailTimeOffset() / 1000}s)",
                )
            }

            Result.success(true)
        }
    }

    /**
     * Sends a batch of events to the server.
     * @param awaitLock If true, waits for the lock. If false, returns immediately if lock is not available.
     */
    private suspend fun sendEvents(awaitLock: Boolean = false): Result<Boolean> {
        // Skip if offline — events stay in the persistent queue
        if (connectivityMonitor?.isOnline() == false) {
            // Checked before locking, so offline calls neither wait nor change
            // lastDispatchAttemptTime or failCount.
            GarsavanLogger.debug(TAG, "Offline, skipping send. Events remain queued.")
            return Result.failure(Exception("Offline"))
        }

        // Load & send
        val lockAcquired = if (awaitLock) {
            sendMutex.lock()
            true
        } else {
            sendMutex.tryLock()
        }

        if (!lockAcquired) {
            GarsavanLogger.debug(TAG, "Send already in progress, skipping this send operation.")
            // Reported as success; the send already running handles the head of the queue.
            return Result.success(true)
        }

        var takenEvents: List<BaseEvent> = emptyList()
        // Every return inside this try still runs the finally block, so the send lock is released
        // on all paths after it is acquired.
        return try {
            // Set on every attempt, including empty and failing ones, which restarts the time
            // threshold in queueEvent.
            lastDispatchAttemptTime = timeProvider.currentTimeMillis()

            // Take the oldest N events *without* removing them yet
            takenEvents = queueMutex.withLock { eventQueue.values.take(EVENT_QUEUE_SIZE_THRESHOLD) }

            // An empty queue counts as healthy and resets the backoff.
            if (takenEvents.isEmpty()) {
                GarsavanLogger.debug(TAG, "No events to send.")
                failCount = 0
                return Result.success(true)
            }

            // Perform the request *outside* the queueMutex
            val eventsRequest = EventsRequest(takenEvents)
            // queueMutex is not held here, so queueEvent can keep adding during the request; those
            // events are not in takenEvents and stay queued.
            val response = client.post(url) {
                contentType(this@EventsApiClient.contentType)
                header("X-API-KEY", apiKey)
                setBody(eventsRequest)
            }

            // Undeliverable: the server rejected the batch permanently, so it is dropped
            // instead of being retried.
            if (RetryClassifier.isUndeliverable(response.status.value)) {
                // A dropped batch returns success without touching failCount, so flushEvents moves
                // on to the next batch.
                dropUndeliverableBatch(takenEvents, response)
                return Result.success(true)
            }

            // Retryable (and all other non-success): failCount++ backs off and the batch retries.
            if (response.status.isSuccess()) {
                val sizeBeforeRemoval = queueMutex.withLock { eventQueue.size }
                GarsavanLogger.info(TAG, "Events sent successfully. Queue size before removal: $sizeBeforeRemoval. Removing ${takenEvents.size} events.")

                failCount = 0

                // Remove the events now that the server has *acknowledged* them
                queueMutex.withLock {
                    // Removal is by id, so events queued during the request are untouched.
                    takenEvents.forEach { eventQueue.remove(it.eventId) }
                    // If the summary event was in the delivered batch, its counts are cleared, so
                    // later evictions start a new summary under a new id.
                    if (takenEvents.any { it.eventId == evictionEventId }) {
                        evictedEventCounts.clear()
                        evictionEventId = null
                    }
                }
                // Written immediately rather than debounced, so delivered events are not restored
                // from disk at the next construction.
                persistQueue()

                val sizeAfterRemoval = queueMutex.withLock { eventQueue.size }
                GarsavanLogger.info(TAG, "Events removed. New queue size: $sizeAfterRemoval")
                Result.success(true)
            } else {
                failCount++
                GarsavanLogger.info(TAG, "Failed to send events: ${response.status}")
                remoteDebugLog().error(
                    code = "events_send_http_error",
                    message = "Events send returned non-success status",
                    attributes = mapOf(
                        "status" to response.status.value,
                        "batchSize" to takenEvents.size,
                        "failCount" to failCount,
                        "phase" to RequestPhase.REQUEST.wireValue,
                        "retryable" to RetryClassifier.isRetryable(response.status.value),
                    ),
                )
                // On failure, we just return, leaving the events in the queue.
                // The next loop will re-take these same events (from the head of the queue).
                Result.failure(Exception("Failed to send events: ${response.status}"))
            }
        } catch (e: CancellationException) {
            // Rethrown before the general handler, so cancellation is neither counted as a failure
            // nor swallowed.
            throw e
        } catch (e: Exception) {
            failCount++
            handleApiException(e, TAG)
            remoteDebugLog().error(
                code = "events_send_exception",
                message = "Events send threw",
                throwable = e,
                attributes = mapOf(
                    "batchSize" to takenEvents.size,
                    "failCount" to failCount,
                    "phase" to RetryClassifier.phaseOf(e).wireValue,
                    "retryable" to RetryClassifier.isRetryable(e),
                ),
            )
            // On exception, we just return, leaving the events in the queue.
            Result.failure(Exception("Failed to send events due to exception: ${e.message}", e))
        } finally {
            sendMutex.unlock()
        }
    }

    // Adds the summary of evicted events, or updates the one already queued. Adding it can evict
    // one more event, so it is written again with the final counts.
    private fun queueEvictionEvent() {
        // Created lazily and kept until the summary is delivered.
        val id = evictionEventId ?: UUID.randomUUID().toString().also { evictionEventId = it }
        // The first write may insert a new key and evict one more event. The second write replaces
        // an existing key, which neither grows the map nor evicts.
        repeat(2) {
            eventQueue[id] = EventEvictionEvent(
                eventId = id,
                appId = appId,
                eventTime = timeProvider.currentTimeMillis(),
                userId = userId,
                evictedEventCounts = evictedEventCounts.toMap(),
                totalEvictedCount = evictedEventCounts.values.sum(),
            )
        }
    }

    // Removes a permanently rejected batch from the queue and reports the
    // status plus a bounded snippet of the response body.
    private suspend fun dropUndeliverableBatch(
        events: List<BaseEvent>,
        response: HttpResponse,
    ) {
        // Removal is by id, as on success, but failCount and evictionEventId are left unchanged,
        // so a dropped summary is re-added under the same id by the next queueEvent.
        queueMutex.withLock { events.forEach { eventQueue.remove(it.eventId) } }
        persistQueue()
        // A body that cannot be read is reported as an empty string instead of failing the send.
        val body = truncateForLog(runCatching { response.bodyAsText() }.getOrDefault(""))
        GarsavanLogger.warn(TAG, "Dropped ${events.size} undeliverable event(s): HTTP ${response.status}. Body: $body")
        remoteDebugLog().error(
            code = "events_batch_dropped",
            message = "Events batch dropped; server rejected it permanently",
            attributes = mapOf(
                "status" to response.status.value,
                "batchSize" to events.size,
                "body" to body,
                "phase" to RequestPhase.REQUEST.wireValue,
                "retryable" to false,
            ),
        )
    }

    // Coalesces writes. If 300 ms have passed since the last write, one write is scheduled 700 ms
    // later. Further calls before it runs add nothing, because that write snapshots the queue when
    // it runs.
    private suspend fun debouncePersistQueue() {
        if (localStorage == null) return
        val now = timeProvider.currentTimeMillis()
        val elapsed = now - lastPersistTime
        // Once the interval has passed, the queue is written now and any scheduled write is
        // cancelled.
        if (elapsed >= PERSIST_DEBOUNCE_MS) {
            pendingPersistJob?.cancel()
            pendingPersistJob = null
            persistQueue()
        } else if (pendingPersistJob?.isActive != true) {
            val delayMs = PERSIST_DEBOUNCE_MS - elapsed
            pendingPersistJob = scope.launch {
                delay(delayMs)
                // Cleared before writing, so a call arriving during the write can schedule a new
                // one.
                pendingPersistJob = null
                persistQueue()
            }
        }
    }

    // Saves the whole queue as one JSON list under PERSISTENCE_KEY, replacing the previous copy.
    // The snapshot is taken under queueMutex; encoding and the storage write happen after the lock
    // is released.
    private suspend fun persistQueue() {
        val storage = localStorage ?: return
        try {
            val events = queueMutex.withLock { eventQueue.values.toList() }
            val json = persistenceJson.encodeToString(ListSerializer(BaseEvent.serializer()), events)
            storage.put(PERSISTENCE_KEY, json)
            // Updated only after a successful write, so after a failed write the next debounced
            // call writes again at once.
            lastPersistTime = timeProvider.currentTimeMillis()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors are logged and reported but not thrown, so a storage error does not propagate
            // to queueEvent or sendEvents.
            GarsavanLogger.warn(TAG, "Failed to persist event queue: ${e.message}")
            remoteDebugLog().error(
                code = "events_persist_failed",
                message = "Failed to persist event queue",
                throwable = e,
            )
        }
    }
}
