/*
 * Buffers events in memory, keyed by event id, and posts them in batches to the ingest endpoint.
 * queueEvent stores an event under the mutex, then calls sendEvents once the queue holds 100
 * entries with no failures pending, or once more than a minute plus a failure backoff has passed
 * since the last attempt. sendEvents copies up to 100 events (all of them on flush), posts them
 * with the API key header, and on success removes only those ids. Each failure raises failCount,
 * which lengthens the backoff, and pausing the app flushes the whole queue.
 */
package com.garsavan.ads.backend

import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.ads.backend.model.Event
import com.garsavan.ads.backend.model.EventsRequest
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.ads.util.GarsavanLogger
import com.garsavan.internal.backend.BaseApiClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.pow

internal class EventsApiClient(
    private val apiKey: String,
    baseEndpoint: String,
    internal val timeProvider: TimeProvider,
) : BaseApiClient(OkHttp.create()) {
    private val url: String = "$baseEndpoint/ingest/v1/events"

    internal var lastDispatchAttemptTime = timeProvider.currentTimeMillis()
    internal val dispatchTimeThreshold = 60_000L
    internal val eventQueueSizeThreshold = 100
    private val eventQueueMaxSize = 1000
    internal var failCount = 0

    /**
     * Backoff is failCount cubed, in seconds, clamped to 100 ms..60 s. With 0 failures it is 0
     * raised to 100 ms, 2 failures give 8000 ms, and 4 failures give 64000 ms, capped at 60000.
     */
    private val failTimeOffset: Long
        get() {
            // Based only on fail count
            return (failCount.toDouble().pow(3).toLong() * 1000).coerceIn(100L..60_000L)
        }

    private val scope: CoroutineScope = CoroutineScope(DispatcherProvider().main)
    private val appLifecycleObserver = ApplicationLifecycleObserver(scope, ProcessLifecycleOwner.get().lifecycle).apply {
        // The launch runs on the main scope, and sendEvents moves the network work to the io
        // dispatcher.
        onPauseEvent = {
            scope.launch {
                GarsavanLogger.info(TAG, "App paused, flushing events")
                sendEvents(flush = true)
            }
        }
    }

    /**
     * The final true selects access order, so re-putting an id moves it to the end.
     * removeEldestEntry runs after each put and drops the least recently accessed entry once size
     * reaches 1000, so the map holds at most 999 entries after any insert.
     */
    internal val eventQueue = object : LinkedHashMap<String, Event>(
        eventQueueMaxSize, 0.75f, true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Event>?): Boolean {
            if (size >= eventQueueMaxSize) {
                GarsavanLogger.warn(
                    TAG,
                    "Event queue size reached: $size/$eventQueueMaxSize - oldest event will be removed"
                )
            }
            return size >= eventQueueMaxSize
        }
    }
    internal val queueMutex = Mutex()

    suspend fun queueEvent(event: Event): Result<Boolean> =
        withContext(DispatcherProvider().io) {
            GarsavanLogger.debug(TAG, "Queuing event: $event")
            val currentQueueSize = queueMutex.withLock {
                // An existing eventId is replaced rather than duplicated, so the queue size does
                // not grow.
                eventQueue[event.eventId] = event
                eventQueue.size
            }
            val currentTime = timeProvider.currentTimeMillis()
            val timeSinceLastDispatchAttempt = currentTime - lastDispatchAttemptTime

            // && binds tighter than ||, so the size trigger applies only when failCount is 0,
            // while the time trigger always applies. With failCount 2, more than 68 s must pass.
            if (currentQueueSize >= eventQueueSizeThreshold && failCount == 0 ||
                timeSinceLastDispatchAttempt > dispatchTimeThreshold + failTimeOffset
            ) {
                sendEvents()
            }
            Result.success(true)
        }

    private suspend fun sendEvents(flush: Boolean = false): Result<Boolean> =
        withContext(DispatcherProvider().io) {
            val eventsToSend = queueMutex.withLock {
                // take follows the map's iteration order, least recently accessed first.
                eventQueue.values.take(if (flush) eventQueue.values.size else eventQueueSizeThreshold)
            }
            if (eventsToSend.isEmpty()) {
                GarsavanLogger.debug(TAG, "No events to send.")
                // An empty queue counts as a successful attempt: the timer restarts and the
                // backoff resets.
                lastDispatchAttemptTime = timeProvider.currentTimeMillis()
                failCount = 0
                return@withContext Result.success(true)
            }

            val eventsRequest = EventsRequest(eventsToSend)
            // The time is set before posting, so a failed attempt also restarts the interval.
            lastDispatchAttemptTime = timeProvider.currentTimeMillis()
            try {
                val response = client.post(url) {
                    contentType(contentType)
                    header("X-API-KEY", apiKey)
                    setBody(eventsRequest)
                }

                if (response.status.isSuccess()) {
                    val currentQueueSize = queueMutex.withLock {
                        eventQueue.size
                    }
                    GarsavanLogger.info(
                        TAG,
                        "Events sent successfully. Queue size before removal: $currentQueueSize. Removing ${eventsToSend.size} events."
                    )
                    failCount = 0
                    lastDispatchAttemptTime = timeProvider.currentTimeMillis()

                    // Removal is by the ids that were sent, so events queued during the request
                    // stay for the next batch.
                    queueMutex.withLock {
                        eventsToSend.forEach { event ->
                            eventQueue.remove(event.eventId)
                        }
                    }
                    val newQueueSize = queueMutex.withLock {
                        eventQueue.size
                    }
                    GarsavanLogger.info(TAG, "Events removed. New queue size: $newQueueSize")

                    Result.success(true)
                } else {
                    // The batch is left in the queue and retried later, after the longer backoff.
                    failCount++
                    GarsavanLogger.info(TAG, "Failed to send events: ${response.status}")
                    Result.failure(Exception("Failed to send events: ${response.status}"))
                }
            } catch (e: Exception) {
                failCount++
                handleApiException(e, TAG)
                Result.failure(Exception("Failed to send events due to exception: ${e.message}", e))
            }
        }

    companion object {
        private const val TAG = "EventsApiClient"
    }
}
