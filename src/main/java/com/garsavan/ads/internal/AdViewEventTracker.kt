/*
 * Logs banner and MREC ad lifecycle events to an EventRepository: load success, load failure,
 * estimated revenue, click and display failure. Each track method returns at once and does its
 * logging in a coroutine launched on the injected scope. The request id, format and mediator name
 * are fixed at construction. The init outcome, holdout flag and mediator country code are lambdas,
 * so each value is read inside the launched coroutine, as it stands when that event is built.
 * Consent is supplied by the caller on each load or revenue call, and the tracker keeps no mutable
 * state between calls.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless event logger for banner/MREC ads.
 *
 * Callers invoke the named track* methods directly at each lifecycle point.
 * All shared parameters are constructor-injected; per-event data is passed
 * as arguments. Each event is logged in a coroutine launched on [scope].
 */
internal class AdViewEventTracker(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val requestId: String,
    private val initOutcome: () -> InitOutcome?,
    private val isHoldout: () -> Boolean,
    private val adFormat: GarsavanAdFormatType,
    private val mediatorCountryCodeProvider: () -> String,
    private val mediatorName: String,
) {
    init {
        // Any format other than BANNER or MREC makes require throw IllegalArgumentException, so
        // such a tracker can never be built.
        require(adFormat == GarsavanAdFormatType.BANNER || adFormat == GarsavanAdFormatType.MREC) {
            "AdViewEventTracker only supports BANNER or MREC format, got: $adFormat"
        }
    }

    /**
     * The enum name, e.g. "BANNER", is sent as both adFormat and placementFormat on load and
     * revenue events.
     */
    private val placementFormat = adFormat.name

    /**
     * A filled load sends isFilled true with a null unfilledReason, the ad's revenue as
     * winningBidValue and the ad's own latency.
     */
    fun trackLoadSuccess(ad: GarsavanAdInternal, consent: ConsentSnapshot) {
        // Launching means ordering against other events depends on the scope's dispatcher, not on
        // call order.
        scope.launch {
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adFormat = placementFormat,
                adSource = ad.networkName,
                cpmFloorAdUnitId = ad.adUnitId,
                isFilled = true,
                unfilledReason = null,
                winningBidValue = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                latencyMillis = ad.latency,
                placementFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediator = mediatorName,
                consent = consent,
            )
        }
    }

    /**
     * No ad object exists on failure, so the caller passes the ad unit and load ids and the error
     * text explicitly; latencyMillis stays null unless the caller measured it.
     */
    fun trackLoadFailed(adUnitId: String, adLoadId: String, errorMsg: String, consent: ConsentSnapshot, latencyMillis: Long? = null) {
        scope.launch {
            // The placement tag goes out as an empty string, while source, bid value and creative
            // id are null. The error message becomes unfilledReason and isFilled is false.
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = adLoadId,
                placementTag = "",
                adFormat = placementFormat,
                adSource = null,
                cpmFloorAdUnitId = adUnitId,
                isFilled = false,
                unfilledReason = errorMsg,
                winningBidValue = null,
                creativeId = null,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                latencyMillis = latencyMillis,
                placementFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediator = mediatorName,
                consent = consent,
            )
        }
    }

    /**
     * The ad's revenue value goes out as totalAmount; load success sends it as winningBidValue.
     */
    fun trackRevenue(ad: GarsavanAdInternal, consent: ConsentSnapshot) {
        // Revenue events carry the same consent and mediator country and name fields as load
        // events, so the two can be joined on adLoadId.
        scope.launch {
            eventRepository.logEstimatedAdRevenueEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                cpmFloorAdUnitId = ad.adUnitId,
                adFormat = placementFormat,
                source = ad.networkName,
                totalAmount = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                placementFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediator = mediatorName,
                consent = consent,
            )
        }
    }

    /**
     * Clicks take no consent and send no mediator or latency fields.
     */
    fun trackClicked(ad: GarsavanAdInternal) {
        scope.launch {
            // placementTag is sent as null here, whereas load and revenue events use the ad's tag.
            eventRepository.logAdClickedEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = null,
                cpmFloorAdUnitId = ad.adUnitId,
                adFormat = placementFormat,
                source = ad.networkName,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
            )
        }
    }

    /**
     * Like clicks, display failures take no consent or mediator fields; the caller's error text is
     * forwarded as errorMsg and no placement tag is sent.
     */
    fun trackDisplayFailed(ad: GarsavanAdInternal, errorMsg: String) {
        scope.launch {
            eventRepository.logAdShowFailedEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                adFormat = placementFormat,
                source = ad.networkName,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                errorMsg = errorMsg,
                cpmFloorAdUnitId = ad.adUnitId,
            )
        }
    }
}
