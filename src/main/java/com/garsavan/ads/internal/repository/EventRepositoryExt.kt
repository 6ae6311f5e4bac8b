/*
 * Builds typed backend event objects for ad lifecycle, bidding, revenue, purchase, session,
 * install, impression, user-state and custom signals, and hands each one to the repository's
 * queueEvent. Every builder gets one set of base parameters from createBaseEventParams, copies its
 * eventId, appId, eventTime and userId into the event, and fills the remaining fields from its own
 * arguments. Each builder returns queueEvent's Result<Boolean>, except the two
 * initialization-error helpers, which discard it. Those helpers and the cooldown helper delegate
 * to the show-failed and bid-response builders with most identifiers set to null. Session start
 * also calls refreshSession, install reads environment attributes, and custom events must pass a
 * camelCase check before anything is queued.
 */
package com.garsavan.ads.internal.repository

import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.backend.model.AdClickedEvent
import com.garsavan.internal.backend.model.AdHiddenEvent
import com.garsavan.internal.backend.model.AdReviewCreativeIdGeneratedEvent
import com.garsavan.internal.backend.model.AdShowFailedEvent
import com.garsavan.internal.backend.model.BidResponseEvent
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.backend.model.EstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.FullStateUpdateEvent
import com.garsavan.internal.backend.model.ImpressionEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.InstallEvent
import com.garsavan.internal.backend.model.PartialStateUpdateEvent
import com.garsavan.internal.backend.model.PurchaseEvent
import com.garsavan.internal.backend.model.SessionStartEvent
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.json.JsonElement

/**
 * Logger tag used only when a custom event is rejected by logCustomEvent.
 */
private const val TAG = "GarsavanAnalytics"
/**
 * Fixed text written as unfilledReason by logBidRequestSkippedDueToCooldown; editing it changes
 * what every cooldown bid-response event carries.
 */
private const val COOLDOWN_SKIP_REASON = "skipped because of cooldown"

/**
 * Requires non-null request, load and floor ad unit identifiers, unlike logAdShowFailedEvent, so
 * this can only be called once an ad has actually been loaded; the source argument is stored as
 * adSource.
 */
internal suspend fun EventRepository.logAdHiddenEvent(
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    cpmFloorAdUnitId: String,
    adFormat: String,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
): Result<Boolean> {
    // One call supplies all four shared fields, so the id, app, time and user on the event come
    // from the same snapshot.
    val baseParams = createBaseEventParams()
    return queueEvent(
        AdHiddenEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            placementTag = placementTag
        )
    )
}

/**
 * Covers show attempts made before any request or load exists, so every identifier is passed as
 * null and errorMsg becomes the unfilled reason. The Result from the delegate is dropped, so
 * callers never learn whether queueing failed.
 */
internal suspend fun EventRepository.trackAdShowFailedDueToInitializationError(
    adFormat: String,
    errorMsg: String,
    initOutcome: InitOutcome?,
    isHoldout: Boolean
) {
    logAdShowFailedEvent(
        requestId = null,
        adLoadId = null,
        adFormat = adFormat,
        source = null,
        creativeId = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        errorMsg = errorMsg,
        cpmFloorAdUnitId = null
    )
}

/**
 * Request, load and floor ad unit identifiers are nullable here so that failures occurring before
 * a load can still be recorded.
 */
internal suspend fun EventRepository.logAdShowFailedEvent(
    requestId: String?,
    adLoadId: String?,
    adFormat: String,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    errorMsg: String,
    cpmFloorAdUnitId: String?,
): Result<Boolean> {
    // Each call gets fresh base parameters, so two show failures for the same load still receive
    // distinct event ids from createBaseEventParams.
    val baseParams = createBaseEventParams()
    // mediationCountryCode is always null for show failures, and errorMsg is stored under
    // unfilledReason rather than a separate error field.
    return queueEvent(
        AdShowFailedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            mediationCountryCode = null,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            unfilledReason = errorMsg
        )
    )
}

/**
 * Same identifier shape as logAdHiddenEvent, but the click event also carries
 * mediationCountryCode, which is always sent as null from here.
 */
internal suspend fun EventRepository.logAdClickedEvent(
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    cpmFloorAdUnitId: String,
    adFormat: String,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
): Result<Boolean> {
    val baseParams = createBaseEventParams()
    return queueEvent(
        AdClickedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            mediationCountryCode = null,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            placementTag = placementTag
        )
    )
}

/**
 * Unlike the other ad events, creativeId is non-null here, and the caller-supplied
 * mediatorCountryCode is forwarded, while no placement tag is recorded.
 */
internal suspend fun EventRepository.logAdReviewCreativeIdGeneratedEvent(
    requestId: String,
    adLoadId: String,
    cpmFloorAdUnitId: String,
    adFormat: String,
    source: String?,
    creativeId: String,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    mediatorCountryCode: String?,
): Result<Boolean> {
    val baseParams = createBaseEventParams()
    return queueEvent(
        AdReviewCreativeIdGeneratedEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            mediationCountryCode = mediatorCountryCode,
            isHoldout = isHoldout,
            initOutcome = initOutcome
        )
    )
}

/**
 * Records estimated revenue for a shown ad; totalAmount may be null and is passed through
 * unchecked. overrideBidFloor and isFallback default to null, so callers without an override or
 * fallback ad unit can omit them.
 */
internal suspend fun EventRepository.logEstimatedAdRevenueEvent(
    requestId: String,
    adLoadId: String,
    placementTag: String?,
    cpmFloorAdUnitId: String,
    adFormat: String,
    source: String?,
    totalAmount: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    placementFormat: String,
    mediatorCountryCode: String,
    mediator: String,
    consent: ConsentSnapshot,
    overrideBidFloor: Double? = null,
    isFallback: Boolean? = null,
): Result<Boolean> {
    // The consent snapshot is split into hasUserConsent and doNotSell on the event, and isFallback
    // is stored as isFallbackAdUnit.
    val base = createBaseEventParams()
    return queueEvent(
        EstimatedAdRevenueEvent(
            eventId = base.eventId,
            appId = base.appId,
            eventTime = base.eventTime,
            userId = base.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            mediationCountryCode = mediatorCountryCode,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            totalAmount = totalAmount,
            placementTag = placementTag,
            placementFormat = placementFormat,
            mediator = mediator,
            overrideBidFloor = overrideBidFloor,
            isFallbackAdUnit = isFallback,
            hasUserConsent = consent.hasUserConsent,
            doNotSell = consent.doNotSell,
        )
    )
}

/**
 * Records a failed initialization as an unfilled bid response with isFilled false and errorMsg as
 * the reason. placementFormat reuses adFormat because no placement is known, and the delegate's
 * Result is discarded.
 */
internal suspend fun EventRepository.trackSequentialCallDueToInitializationError(
    adFormat: String,
    errorMsg: String,
    initOutcome: InitOutcome?,
    isHoldout: Boolean,
    mediator: String,
    consent: ConsentSnapshot
) {
    logBidResponseEvent(
        requestId = null,
        adLoadId = null,
        placementTag = null,
        adFormat = adFormat,
        adSource = null,
        cpmFloorAdUnitId = null,
        isFilled = false,
        unfilledReason = errorMsg,
        winningBidValue = null,
        creativeId = null,
        isHoldout = isHoldout,
        initOutcome = initOutcome,
        latencyMillis = null,
        placementFormat = adFormat,
        mediatorCountryCode = null,
        mediator = mediator,
        consent = consent
    )
}

/**
 * Shared by the sequential-call and cooldown helpers, which both pass isFilled false with a reason
 * and null winningBidValue and latencyMillis. For example, a cooldown skip arrives here with
 * unfilledReason equal to COOLDOWN_SKIP_REASON, adLoadId null and isHoldout false. A filled
 * response would instead carry a winning bid and latency.
 */
internal suspend fun EventRepository.logBidResponseEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    adFormat: String,
    adSource: String?,
    cpmFloorAdUnitId: String?,
    isFilled: Boolean,
    unfilledReason: String?,
    winningBidValue: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    initOutcome: InitOutcome?,
    latencyMillis: Long?,
    placementFormat: String,
    mediatorCountryCode: String?,
    mediator: String,
    consent: ConsentSnapshot,
    overrideBidFloor: Double? = null,
    isFallback: Boolean? = null,
): Result<Boolean> {
    val baseParams = createBaseEventParams()
    // Builds the event directly from the arguments with no cross-checks, so isFilled true combined
    // with an unfilledReason is queued as given.
    return queueEvent(
        BidResponseEvent(
            eventId = baseParams.eventId,
            appId = baseParams.appId,
            eventTime = baseParams.eventTime,
            userId = baseParams.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = adSource,
            creativeId = creativeId,
            mediationCountryCode = mediatorCountryCode,
            isHoldout = isHoldout,
            initOutcome = initOutcome,
            isFilled = isFilled,
            winningBidValue = winningBidValue,
            latencyMillis = latencyMillis,
            placementFormat = placementFormat,
            unfilledReason = unfilledReason,
            placementTag = placementTag,
            mediator = mediator,
            overrideBidFloor = overrideBidFloor,
            isFallbackAdUnit = isFallback,
            hasUserConsent = consent.hasUserConsent,
            doNotSell = consent.doNotSell
        )
    )
}

/**
 * Status, errorCode and referenceId are copied as plain strings; neither the amount nor the
 * currency code is validated before queueing.
 */
internal suspend fun EventRepository.logPurchaseEvent(
    productId: String,
    currencyCode: String,
    totalAmount: Double,
    status: String,
    errorCode: String? = null,
    referenceId: String? = null,
    customPayload: Map<String, JsonElement>? = null
): Result<Boolean> {
    val base = createBaseEventParams()
    return queueEvent(
        PurchaseEvent(
            eventId = base.eventId,
            appId = base.appId,
            eventTime = base.eventTime,
            userId = base.userId,
            productId = productId,
            currencyCode = currencyCode,
            totalAmount = totalAmount,
            status = status,
            errorCode = errorCode,
            referenceId = referenceId,
            customPayload = customPayload
        )
    )
}

internal suspend fun EventRepository.logSessionStartEvent(
    customPayload: Map<String, JsonElement>? = null,
): Result<Boolean> {
    val base = createBaseEventParams()
    // The event is built from base parameters captured before refreshSession runs, and
    // refreshSession finishes before queueEvent is called; reordering these steps changes that
    // sequence.
    val event = SessionStartEvent(
        eventId = base.eventId,
        appId = base.appId,
        eventTime = base.eventTime,
        userId = base.userId,
        customPayload = customPayload
    )
    refreshSession()
    return queueEvent(event)
}

internal suspend fun EventRepository.logInstallEvent(
    customPayload: Map<String, JsonElement>? = null,
): Result<Boolean> {
    val base = createBaseEventParams()
    // appVersion is the only environment attribute copied into the install event.
    val baseAttr = getEnvironmentAttributes()
    return queueEvent(
        InstallEvent(
            eventId = base.eventId,
            appId = base.appId,
            eventTime = base.eventTime,
            userId = base.userId,
            appVersion = baseAttr.appVersion,
            customPayload = customPayload
        )
    )
}

/**
 * value, type, mediator and source are required, while placement and customPayload default to null
 * when the caller omits them.
 */
internal suspend fun EventRepository.logImpressionEvent(
    value: Double,
    type: String,
    mediator: String,
    source: String,
    placement: String? = null,
    customPayload: Map<String, JsonElement>? = null
): Result<Boolean> {
    val base = createBaseEventParams()
    return queueEvent(
        ImpressionEvent(
            eventId = base.eventId,
            appId = base.appId,
            eventTime = base.eventTime,
            userId = base.userId,
            value = value,
            type = type,
            mediator = mediator,
            source = source,
            placement = placement,
            customPayload = customPayload
        )
    )
}

/**
 * Sends the whole attribute map as given; an empty map is queued like any other.
 */
internal suspend fun EventRepository.logFullStateUpdateEvent(
    userStateAttributes: Map<String, JsonElement>,
): Result<Boolean> {
    val base = createBaseEventParams()
    return queueEvent(
        FullStateUpdateEvent(
            eventId = base.eventId,
            appId = base.appId,
            eventTime = base.eventTime,
            userId = base.userId,
            userStateAttributes = userStateAttributes
        )
    )
}

/**
 * Built identically to the full update and differs only in the event type, so any distinction
 * between partial and full handling lies with the event's consumers.
 */
internal suspend fun EventRepository.logPartialStateUpdateEvent(
    userStateAttributes: Map<String, JsonElement>,
): Result<Boolean> {
    val base = createBaseEventParams()
    return queueEvent(
        PartialStateUpdateEvent(
            eventId = base.eventId,
            appId = base.appId,
            eventTime = base.eventTime,
            userId = base.userId,
            userStateAttributes = userStateAttributes
        )
    )
}

/**
 * Reports a skipped bid request as an unfilled bid response. adUnitId is stored as
 * cpmFloorAdUnitId, adLoadId is null, isHoldout is always false, placementFormat reuses adFormat,
 * and overrideBidFloor and isFallback stay at their null defaults.
 */
internal suspend fun EventRepository.logBidRequestSkippedDueToCooldown(
    requestId: String,
    adUnitId: String,
    adFormat: String,
    mediator: String,
    mediatorCountryCode: String?,
    initOutcome: InitOutcome?,
    consent: ConsentSnapshot
): Result<Boolean> = logBidResponseEvent(
    requestId = requestId,
    adLoadId = null,
    placementTag = null,
    adFormat = adFormat,
    adSource = null,
    cpmFloorAdUnitId = adUnitId,
    isFilled = false,
    unfilledReason = COOLDOWN_SKIP_REASON,
    winningBidValue = null,
    creativeId = null,
    isHoldout = false,
    initOutcome = initOutcome,
    latencyMillis = null,
    placementFormat = adFormat,
    mediatorCountryCode = mediatorCountryCode,
    mediator = mediator,
    consent = consent
)

/**
 * Tracks a custom event with the specified event type and optional custom payload.
 *
 * @param eventType The type of the custom event. It must contain only letters in camelCase.
 * @param customPayload Optional metadata associated with the event.
 *
 * @return a failure result holding an IllegalArgumentException if eventType is not camelCase letters.
 */
internal suspend fun EventRepository.logCustomEvent(
    eventType: String,
    customPayload: Map<String, JsonElement>? = null
): Result<Boolean> {
    // The pattern needs one or more leading lowercase letters, followed by groups that each start
    // with an uppercase letter. For example, "levelComplete" and "aBC" match, while
    // "LevelComplete", "level2", "level_complete" and the empty string are rejected. A new Regex
    // object is compiled on every call.
    if (!eventType.matches(Regex("^[a-z]+(?:[A-Z][a-z]*)*$"))) {
        val message = "Custom eventType '${eventType}' is invalid. Must contain only letters in camelCase"
        GarsavanLogger.error(
            tag = TAG,
            msg = "Event dropped: $message"
        )
        // A rejected event is logged and returned as a failure before createBaseEventParams runs,
        // so nothing is queued.
        return Result.failure(IllegalArgumentException(message))
    }

    // Base parameters are created only after validation passes.
    val base = createBaseEventParams()
    return queueEvent(
        CustomEvent(
            eventType = eventType,
            eventId = base.eventId,
            appId = base.appId,
            eventTime = base.eventTime,
            userId = base.userId,
            customPayload = customPayload
        )
    )
}
