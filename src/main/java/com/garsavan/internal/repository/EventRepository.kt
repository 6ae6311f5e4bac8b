package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.BaseEventParams
import com.garsavan.internal.backend.model.CoreEvent
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.backend.model.SdkInitializeAttemptEvent
import com.garsavan.internal.backend.model.SdkInitializeCompletedEvent
import com.garsavan.internal.backend.model.SdkInitializeFailedEvent
import com.garsavan.internal.backend.model.StateUpdateEvent
import com.garsavan.internal.backend.model.copyWith
import com.garsavan.internal.backend.model.correctPayloadStrings
import com.garsavan.internal.backend.model.validatePayload
import com.garsavan.internal.backend.model.withEnvironmentAttributes
import com.garsavan.internal.service.AttributesProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger

/**
 * Repository responsible for creating, validating, and sending analytics events.
 *
 * This repository handles all event-related business logic including:
 * - Creating base event parameters with consistent IDs and timestamps
 * - Enhancing events with environment attributes
 * - Validating events for corruption and data integrity
 * - Correcting invalid payloads before sending
 * - Creating SDK initialization events
 *
 * @property eventsApiClient Client for sending events to the backend
 * @property appId The unique application identifier
 * @property timeProvider Provider for current timestamp
 * @property userId The user identifier for all events
 * @property version The SDK version for tracking
 * @property attributesProvider Provider for environment attributes and session management
 * @property uniqueIdGenerator Generator for unique event IDs
 */
internal class EventRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val version: String,
    private val attributesProvider: AttributesProvider,
    private val uniqueIdGenerator: UniqueIdGenerator = UniqueIdGenerator()
) {
    companion object {
        private const val TAG = "GarsavanAnalytics"
    }

    /**
     * Logs an SDK initialization attempt event.
     *
     * This event is fired when the SDK starts initialization.
     *
     * @return the result of queueing the event
     */
    suspend fun logSdkInitializeAttemptEvent(): Result<Boolean> {
        // The base eventTime becomes the event timestamp. The three init events build their params
        // the same way and differ only in their extra fields.
        val baseParams = createBaseEventParams()
        val event = SdkInitializeAttemptEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId
        )
        return queueEvent(event)
    }

    /**
     * Logs an SDK initialization failed event.
     *
     * This event is fired when SDK initialization fails.
     *
     * @param message Description of the failure
     * @return the result of queueing the event
     */
    suspend fun logSdkInitializeFailedEvent(message: String): Result<Boolean> {
        val baseParams = createBaseEventParams()
        val event = SdkInitializeFailedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            message = message
        )
        return queueEvent(event)
    }

    /**
     * Logs an SDK initialization completed event.
     *
     * This event is fired when SDK initialization completes.
     *
     * @param isHoldout Whether user is in holdout group
     * @param initOutcome The outcome status of initialization
     * @param didTimeout Whether initialization timed out
     * @param settings Init settings payload from API
     * @param storedDataTimestamp Stored data timestamp in milliseconds
     * @param initializationLatencyMs Initialization latency in milliseconds
     * @param garsavanInitializationLatencyMs Garsavan initialization latency in milliseconds
     * @return the result of queueing the event
     */
    suspend fun logSdkInitializeCompletedEvent(
        isHoldout: Boolean,
        initOutcome: InitOutcome,
        didTimeout: Boolean,
        settings: InitSettingsPayload?,
        storedDataTimestamp: Long?,
        initializationLatencyMs: Long,
        garsavanInitializationLatencyMs: Long
    ): Result<Boolean> {
        val baseParams = createBaseEventParams()
        val event = SdkInitializeCompletedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            didTimeout = didTimeout,
            settings = settings,
            storedDataTimestamp = storedDataTimestamp,
            initializationLatencyMs = initializationLatencyMs,
            garsavanInitializationLatencyMs = garsavanInitializationLatencyMs
        )
        return queueEvent(event)
    }

    /**
     * Queues an event for transmission to the backend.
     *
     * Process:
     * 1. Enhances event with current environment attributes
     * 2. Validates the event for corruption
     * 3. Corrects any invalid payloads
     * 4. Updates activity timestamp for session management
     * 5. Queues the corrected event with the API client
     *
     * @param event The event to queue (must be a BaseEvent subclass)
     * @return the result of queueing, or a failure with IllegalArgumentException if the event fails validation
     */
    suspend fun queueEvent(event: BaseEvent): Result<Boolean> {
        // Enhance event with current environment attributes
        val enhancedEvent = event.withEnvironmentAttributes(getEnvironmentAttributes())

        // Validation runs on the enhanced event, so it checks exactly what would be sent. A
        // non-null result is the error message and null means the event is valid.
        val validationError = validateEvent(enhancedEvent)
        if (validationError != null) {
            GarsavanLogger.error(TAG, "Event dropped: $validationError")
            // Returning here skips correction and the activity update, so a dropped event never
            // counts as activity. The validation message is also the exception text.
            return Result.failure(IllegalArgumentException(validationError))
        }

        // Correction runs only after validation has passed, so it only adjusts strings in payloads
        // that were already accepted.
        val correctedEvent = correctEvent(enhancedEvent)
        // Activity time is updated before the client call, so it advances even when the client
        // reports a queueing failure.
        updateActivityTime()

        // The client's Result is returned unchanged, with no retry in this repository.
        return eventsApiClient.queueEvent(correctedEvent)
    }

    /**
     * Returns an error message, or null when the event passes. A CoreEvent without a custom
     * payload passes, as does any type other than CoreEvent and StateUpdateEvent.
     */
    private fun validateEvent(event: BaseEvent): String? {
        return when (event) {
            is CoreEvent -> {
                // Validate generic event custom payload
                event.customPayload?.let { payload ->
                    payload.validatePayload("customPayload")
                }
            }
            is StateUpdateEvent -> {
                // Unlike customPayload, user state attributes are checked on every
                // StateUpdateEvent, not only when present.
                event.userStateAttributes.validatePayload("userStateAttributes")
            }
            else -> {
                // For other event types, validation passes
                null
            }
        }
    }

    /**
     * Mirrors the type split in validateEvent. The event type is passed so string correction can
     * depend on which event the payload belongs to, and other types pass through as they are.
     */
    private fun correctEvent(event: BaseEvent): BaseEvent {
        return when (event) {
            is CoreEvent -> {
                // Correct generic event custom payload using event type
                val correctedPayload = event.customPayload?.let { payload ->
                    payload.correctPayloadStrings(event.eventType)
                }
                event.copyWith(customPayload = correctedPayload)
            }
            is StateUpdateEvent -> {
                // Correct user state attributes using state event type
                val correctedPayload = event.userStateAttributes.correctPayloadStrings(event.eventType)
                event.copyWith(userStateAttributes = correctedPayload)
            }
            else -> event
        }
    }

    // Base parameter creation
    internal fun createBaseEventParams(): BaseEventParams {
        // Each call draws a fresh ID and reads the clock once, so each event gets its own set of
        // params that should not be reused for another event.
        return BaseEventParams(
            eventId = uniqueIdGenerator(),
            eventTime = timeProvider.currentTimeMillis(),
            appId = appId,
            userId = userId
        )
    }

    // Get current environment attributes
    internal suspend fun getEnvironmentAttributes(): EnvironmentAttributes {
        // Read on every queued event, so attributes reflect the state at queue time rather than
        // when the event was created.
        return attributesProvider.get()
    }

    // Session refresh method
    internal suspend fun refreshSession() {
        attributesProvider.refreshSession()
    }

    // Activity timestamp update method
    internal suspend fun updateActivityTime() {
        attributesProvider.updateActivityTime()
    }
}
