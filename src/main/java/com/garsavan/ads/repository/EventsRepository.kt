/*
 * Builds analytics Event records for SDK startup and ad lifecycle moments and hands each one to
 * EventsApiClient.queueEvent. Every public track method is a suspend function that calls
 * createEvent with a fixed event type string and the fields that apply, then returns the Result
 * from queueEvent unchanged. createEvent stamps each event with the constructor's appId, userId
 * and version, a fresh random eventId, the current time and a fixed currency code. The repository
 * holds no mutable state of its own, so the track methods can be called in any order.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.backend.model.Event
import com.garsavan.internal.service.TimeProvider
import java.util.UUID

/**
 * Repository for events that handles business logic and interfaces with the API client
 */
internal class EventsRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val version: String
) {

    /**
     * Track an SDK initialization attempt
     */
    suspend fun trackSdkInitializeAttempt(): Result<Boolean> {
        // createEvent takes a non-nullable requestId, so startup events, which have no ad request,
        // pass an empty string for it.
        val event = createEvent(
            eventType = "sdkInitializeAttempt",
            requestId = ""
        )
        return queueEvent(event)
    }
    
    /**
     * Records a failed SDK initialization; the caller's message goes into the event's message
     * field, which no other method in this class sets.
     */
    suspend fun trackSdkInitializeFailed(message: String): Result<Boolean> {
        val event = createEvent(
            eventType = "sdkInitializeFailed",
            requestId = "",
            message = message
        )
        return queueEvent(event)
    }

    /**
     * Sequential chain call event
     */
    suspend fun trackSequentialCall(
        requestId: String,
        placementTag: String?,
        adFormat: String,
        adSource: String?,
        cpmFloorAdUnitId: String,
        isFilled: Boolean,
        unfilledReason: String?,
        winningBidValue: Double?,
        creativeId: String?,
        isExternal: Boolean,
        latencyMillis: Long?,
        placementFormat: String
    ): Result<Boolean> {
        // This is the only caller that sets isFilled, winningBidValue and latencyMillis; they pass
        // through as given, nulls included, and unfilledReason is stored whether or not isFilled
        // is true.
        val event = createEvent(
            eventType = "applovinBidFloor",
            requestId = requestId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = adSource,
            isFilled = isFilled,
            unfilledReason = unfilledReason,
            winningBidValue = winningBidValue,
            creativeId = creativeId,
            isExternal = isExternal,
            latencyMillis = latencyMillis,
            placementFormat = placementFormat
        )
        return queueEvent(event)
    }



    /**
     * There is no separate error field, so errorMsg is stored in unfilledReason. placementTag and
     * placementFormat are not passed and stay null, unlike the other ad events.
     */
    suspend fun trackAdShowFailed(
        requestId: String,
        adFormat: String,
        source: String,
        creativeId: String?,
        isExternal: Boolean,
        errorMsg: String?,
        cpmFloorAdUnitId: String
    ): Result<Boolean> {
        val event = createEvent(
            eventType = "adShowFailed",
            requestId = requestId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            unfilledReason = errorMsg,
            creativeId = creativeId,
            isExternal = isExternal
        )
        // Whatever Result the client returns is handed to the caller as is, with no retry or
        // mapping.
        return queueEvent(event)
    }

    // Ad lifecycle events
    suspend fun trackAdClicked(
        requestId: String,
        placementTag: String?,
        cpmFloorAdUnitId: String,
        adFormat: String,
        source: String,
        creativeId: String?,
        isExternal: Boolean
    ): Result<Boolean> {
        // Click and hidden events carry exactly the same fields and differ only in event type; the
        // source parameter is stored as adSource.
        val event = createEvent(
            eventType = "adClicked",
            requestId = requestId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            isExternal = isExternal
        )
        return queueEvent(event)
    }

    suspend fun trackAdHidden(
        requestId: String,
        placementTag: String?,
        cpmFloorAdUnitId: String,
        adFormat: String,
        source: String,
        creativeId: String?,
        isExternal: Boolean
    ): Result<Boolean> {
        val event = createEvent(
            eventType = "adHidden",
            requestId = requestId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            isExternal = isExternal
        )
        return queueEvent(event)
    }

    // Revenue events
    suspend fun trackAdRevenue(
        requestId: String,
        placementTag: String?,
        cpmFloorAdUnitId: String,
        adFormat: String,
        source: String,
        totalAmount: Double?,
        creativeId: String?,
        isExternal: Boolean,
        placementFormat: String
    ): Result<Boolean> {
        // totalAmount is always tagged with currency "USD" because createEvent fixes the currency
        // code. A null totalAmount still produces an event, with no amount but with the currency
        // set.
        val event = createEvent(
            eventType = "estimatedAdRevenue",
            requestId = requestId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            totalAmount = totalAmount,
            creativeId = creativeId,
            isExternal = isExternal,
            placementFormat = placementFormat
        )
        return queueEvent(event)
    }

    /**
     * Create an event with the provided parameters
     */
    private fun createEvent(
        eventType: String,
        requestId: String,
        placementTag: String? = null,
        sessionId: String? = null,
        cpmFloorAdUnitId: String? = null,
        adFormat: String? = null,
        adSource: String? = null,
        isFilled: Boolean? = null,
        unfilledReason: String? = null,
        winningBidValue: Double? = null,
        totalAmount: Double? = null,
        customPayload: String? = null,
        creativeId: String? = null,
        isExternal: Boolean? = null,
        latencyMillis: Long? = null,
        message: String? = null,
        isAdReady: Boolean? = null,
        placementFormat: String? = null
    ): Event {
        // eventId is a new random UUID on each call, so two calls with identical arguments give
        // two distinct events. eventTime is read from timeProvider when the event is built. No
        // method in this class passes sessionId, customPayload or isAdReady, so those fields
        // always stay null.
        return Event(
            eventType = eventType,
            eventId = UUID.randomUUID().toString(),
            appId = appId,
            garsavanUnitySdk = version,
            customPayload = customPayload,
            requestId = requestId,
            placementTag = placementTag,
            sessionId = sessionId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = adSource,
            isFilled = isFilled,
            unfilledReason = unfilledReason,
            winningBidValue = winningBidValue,
            eventTime = timeProvider.currentTimeMillis(),
            userId = userId,
            totalAmount = totalAmount,
            currencyCode = "USD",
            creativeId = creativeId,
            isExternal = isExternal,
            latencyMillis = latencyMillis,
            message = message,
            isAdReady = isAdReady,
            placementFormat = placementFormat
        )
    }

    /**
     * Queue an event with the API client
     */
    private suspend fun queueEvent(event: Event): Result<Boolean> {
        // There is no try or catch here, so an exception thrown by the client reaches the track
        // method's caller. A failure the client reports through Result is also returned unchanged.
        return eventsApiClient.queueEvent(event)
    }
}
