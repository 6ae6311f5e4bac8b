package com.garsavan.ads

import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.internal.di.DependencyContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object GarsavanAdsExternalTracker {

    private const val TAG = "GarsavanAdsExternalTracker"
    /**
     * With the unconfined dispatcher, each launched body starts at once in the caller's thread
     * until its first suspension, instead of being queued.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    private val requestIdGenerator = SdkServiceLocator.requestIdGenerator

    // Store request IDs for external ad tracking
    private val externalRequestIdMap = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Notify SDK that an external ad load attempt has started.
     * This generates a request ID for tracking the ad.
     * @param adUnitId The ad unit identifier
     */
    @JvmStatic
    fun notifyAdLoadAttempt(adUnitId: String) {
        scope.launch {
            // Calls made before initialization are dropped with a warning, not queued for later.
            if (!checkInitialization("notifyAdLoadAttempt")) return@launch

            val requestId = requestIdGenerator()
            externalRequestIdMap[adUnitId] = requestId

            GarsavanLogger.info(TAG, "Started tracking external ad: $adUnitId, requestId: $requestId")
        }
    }

    /**
     * Notify SDK that an external ad has been successfully loaded.
     * @param ad The loaded GarsavanAd object
     */
    @JvmStatic
    fun notifyAdLoadSuccess(ad: GarsavanAd) {
        scope.launch {
            if (!checkInitialization("notifyAdLoadSuccess")) return@launch

            // Without a prior load attempt this is a placeholder text, and the event is still sent
            // with it.
            val requestId = getRequestIdForAdUnit(ad.adUnitId)
            DependencyContainer.eventRepository.logBidResponseEvent(
                requestId,
                null,
                ad.placementTag,
                ad.adFormat,
                ad.networkName,
                ad.adUnitId,
                true,
                null,
                ad.revenue,
                ad.creativeId,
                isHoldout(),
                null,
                ad.latency,
                ad.adFormat,
                null,
                mediatorName(),
                DependencyContainer.privacySettings.snapshot()
            )

            GarsavanLogger.info(TAG, "Tracked external ad load success: ${ad.adUnitId}, requestId: $requestId, creativeId: ${ad.creativeId}")
        }
    }

    /**
     * Notify SDK that an external ad load has failed.
     * @param adUnitId The ad unit identifier
     * @param message The error details
     */
    @JvmStatic
    fun notifyAdLoadFailed(adUnitId: String, message: String) {
        scope.launch {
            if (!checkInitialization("notifyAdLoadFailed")) return@launch

            val requestId = getRequestIdForAdUnit(adUnitId)
            // A failure has no ad object, so both format fields are empty and network, revenue,
            // creative and latency are null.
            DependencyContainer.eventRepository.logBidResponseEvent(
                requestId,
                null,
                null,
                "",
                null,
                adUnitId,
                false,
                message,
                null,
                null,
                isHoldout(),
                null,
                null,
                "",
                null,
                mediatorName(),
                DependencyContainer.privacySettings.snapshot()
            )

            GarsavanLogger.info(TAG, "Tracked external ad load failure: $adUnitId, requestId: $requestId - $message")
        }
    }

    /**
     * Notify SDK that revenue has been generated from an external ad.
     * @param ad The GarsavanAd object containing revenue information
     */
    @JvmStatic
    fun notifyAdRevenue(ad: GarsavanAd) {
        scope.launch {
            if (!checkInitialization("notifyAdRevenue")) return@launch

            val requestId = getRequestIdForAdUnit(ad.adUnitId)
            DependencyContainer.eventRepository.logEstimatedAdRevenueEvent(
                requestId,
                "",
                ad.placementTag,
                ad.adUnitId,
                ad.adFormat,
                ad.networkName ?: "",
                ad.revenue,
                ad.creativeId,
                isHoldout(),
                null,
                ad.adFormat,
                "",
                mediatorName(),
                DependencyContainer.privacySettings.snapshot()
            )

            GarsavanLogger.info(TAG, "Tracked external ad revenue: ${ad.adUnitId}, requestId: $requestId, creativeId: ${ad.creativeId} - $${ad.revenue}")
        }
    }

    private fun checkInitialization(methodName: String): Boolean {
        // Only a null state value counts as not initialized.
        if (GarsavanAds.initializationState.value == null) {
            GarsavanLogger.warn(
                TAG,
                "$methodName was called prior to initialization. Please call [GarsavanAds.initialize] first."
            )
            return false
        }
        return true
    }

    /**
     * The program's ad events have no external flag, so these events carry what the SDK knows:
     * no load id, init outcome or country code, the user group set at initialization, the
     * mediator the SDK was initialized with ("" in analytics-only mode) and the SDK's consent.
     */
    private fun isHoldout(): Boolean =
        GarsavanAds.initializationState.value == InitializationType.HOLDOUT

    private fun mediatorName(): String = DependencyContainer.getMediationType()?.mediatorName ?: ""

    private fun getRequestIdForAdUnit(adUnitId: String): String {
        // Returns readable text instead of throwing, so tracking continues when the attempt was
        // never reported.
        return externalRequestIdMap[adUnitId] ?: run {
            GarsavanLogger.info(TAG, "$adUnitId is not part of the external tracking map. Please call notifyAdLoadAttempt first.")
            "Missing request id. Was `notifyAdLoadAttempt` called?"
        }
    }
}
