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
    private val initOutcome: () -> InitOutcome,
    private val isHoldout: () -> Boolean,
    private val adFormat: GarsavanAdFormatType,
    private val mediatorCountryCodeProvider: () -> String,
    private val mediatorName: String,
) {
    /**
     * Construction with any other format throws IllegalArgumentException, so every event from this
     * class carries BANNER or MREC.
     */
    init {
        require(adFormat == GarsavanAdFormatType.BANNER || adFormat == GarsavanAdFormatType.MREC) {
            "AdViewEventTracker only supports BANNER or MREC format, got: $adFormat"
        }
    }

    /**
     * The enum name, e.g. "BANNER", is sent as both adUnitFormat and ilrdFormat on load and
     * revenue events.
     */
    private val placementFormat = adFormat.name

    fun trackLoadSuccess(ad: GarsavanAdInternal, consent: ConsentSnapshot) {
        // The holdout flag, init outcome and country code are read when the coroutine runs, not
        // when this method is called, while consent is fixed by the caller's snapshot.
        scope.launch {
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adUnitFormat = placementFormat,
                adNetwork = ad.networkName,
                adUnitId = ad.adUnitId,
                isSuccess = true,
                loadingError = null,
                revenueMicros = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                loadLatencyMillis = ad.latency,
                ilrdFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediatorName = mediatorName,
                consent = consent,
            )
        }
    }

    /**
     * With no loaded ad there is no placement tag, network, revenue or creative, so these are sent
     * as empty or null. Latency stays null unless the caller measured it.
     */
    fun trackLoadFailed(adUnitId: String, adLoadId: String, errorMsg: String, consent: ConsentSnapshot, latencyMillis: Long? = null) {
        scope.launch {
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = adLoadId,
                placementTag = "",
                adUnitFormat = placementFormat,
                adNetwork = null,
                adUnitId = adUnitId,
                isSuccess = false,
                loadingError = errorMsg,
                revenueMicros = null,
                creativeId = null,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                loadLatencyMillis = latencyMillis,
                ilrdFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediatorName = mediatorName,
                consent = consent,
            )
        }
    }

    /**
     * The ad's revenue value goes out as revenueMicros, the same field sent on load success.
     */
    fun trackRevenue(ad: GarsavanAdInternal, consent: ConsentSnapshot) {
        scope.launch {
            eventRepository.logEstimatedAdRevenueEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adUnitId = ad.adUnitId,
                adFormat = placementFormat,
                adNetwork = ad.networkName,
                revenueMicros = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                ilrdFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediatorName = mediatorName,
                consent = consent,
            )
        }
    }

    /**
     * Click events carry no placement tag, consent, country code or mediator name.
     */
    fun trackClicked(ad: GarsavanAdInternal) {
        scope.launch {
            eventRepository.logAdClickedEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = null,
                adUnitId = ad.adUnitId,
                adFormat = placementFormat,
                adNetwork = ad.networkName,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
            )
        }
    }

    /**
     * Show-failure events likewise omit placement tag and consent, unlike the load and revenue
     * events.
     */
    fun trackDisplayFailed(ad: GarsavanAdInternal, errorMsg: String) {
        scope.launch {
            eventRepository.logAdShowFailedEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                adFormat = placementFormat,
                adNetwork = ad.networkName,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                errorMsg = errorMsg,
                adUnitId = ad.adUnitId,
            )
        }
    }
}
