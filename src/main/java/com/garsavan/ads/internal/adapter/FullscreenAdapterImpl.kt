/*
 * Picks, shows and loads interstitial and rewarded ads for a publisher by delegating instance
 * storage and loading to an instance manager and a loading strategy. Readiness checks and show
 * selection read the same two instance maps, and remote strategy config can let a rewarded request
 * use a ready interstitial. Selection prefers an explicit ad unit, otherwise a random Google
 * fallback or the highest CPM ad. Shows return a ShowSession whose event flow is also watched in
 * the shared scope to publish a global showing flag. Holdout loads bypass the loading strategy and
 * load one given ad unit directly.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val adInstanceManager: AdInstanceManager,
    private val loadingStrategy:    LoadingStrategy
) : FullscreenAdapter {

    /**
     * With a null ID any ready instance of the format counts; with an ID only that exact instance
     * is checked, and an unknown ID yields false.
     */
    override fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean {
        return when (adFormatType) {
            GarsavanAdFormatType.INTER ->
                if (adUnitId == null)
                    adInstanceManager.interstitialInstances.values.any { it.isReady }
                else adInstanceManager.interstitialInstances[adUnitId]?.isReady ?: false

            // Wrapped in run so the rewarded branch can return early through return@run once a
            // rewarded ad is found ready.
            GarsavanAdFormatType.REWARD -> run {
                if (adUnitId == null) {
                    val rvReady = adInstanceManager.rewardedInstances.values.any { it.isReady }
                    if (rvReady) return@run true
                    val strategy = configRepository.strategy?.configFor(adFormatType)
                    // A ready interstitial only counts when the remote config enables swapRvInter;
                    // a missing strategy or config leaves rewarded readiness false.
                    if (strategy?.swapRvInter == true) {
                        adInstanceManager.interstitialInstances.values.any { it.isReady }
                    } else false
                } else {
                    adInstanceManager.rewardedInstances[adUnitId]?.isReady ?: false
                }
            }

            // Banner and MREC have no fullscreen path, so asking for them is a caller error and
            // throws instead of returning false.
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC ->
                throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
        }
    }

    override fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): ShowSession {
        // Rejects the same formats as isReady, throwing IllegalStateException before any instance
        // is selected.
        check(adFormatType != GarsavanAdFormatType.BANNER && adFormatType != GarsavanAdFormatType.MREC) {
            "${adFormatType.name} ads are not supported as fullscreen ads"
        }

        val adToDisplay = selectAdToShow(adFormatType, adUnitId)
        // When nothing is ready the caller still gets a session rather than an exception: servedAd
        // is null and the flow emits one Failed event carrying an empty ad.
        if (adToDisplay == null) {
            val errorMsg = "Show error: No loaded ${adFormatType} ad."
            GarsavanLogger.warn(TAG, errorMsg)
            return ShowSession(
                servedAd = null,
                events = flowOf(
                    ShowEvent.Failed(
                        GarsavanAdInternal.createEmptyGarsavanAd(),
                        GarsavanAdError(errorMsg, adUnitId)
                    )
                )
            )
        }

        // Exceptions from showAd are turned into the same single-event failure session, so show
        // itself throws only for unsupported formats.
        return try {
            val flow = adToDisplay.showAd(activity, placementId, customData)
            // Started before the session is returned, so the showing flag is tracked even if the
            // caller never collects the events.
            emitShowingState(flow)
            ShowSession(
                servedAd = adToDisplay.toServedAdSnapshot(),
                events   = flow,
            )
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Unexpected error showing ${adFormatType}: ${e.message}")
            ShowSession(
                servedAd = null,
                events = flowOf(
                    ShowEvent.Failed(
                        GarsavanAdInternal.createEmptyGarsavanAd(),
                        GarsavanAdError(e.message ?: "Unexpected show error", adUnitId)
                    )
                )
            )
        }
    }

    override fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) {
        adInstanceManager.setExtraParameter(adFormatType, adUnitId, key, value)
    }

    override fun setLocalExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: Any?
    ) {
        adInstanceManager.setLocalExtraParameter(adFormatType, adUnitId, key, value)
    }

    /**
     * startLoading must run first; awaitLoadedAd then suspends until the strategy yields a loaded
     * ad for this format.
     */
    override suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit
    ): FullscreenAd {
        loadingStrategy.startLoading(adFormatType, publisherAdUnitId, trackAdSequentialCall, trackCooldownSkip)
        return loadingStrategy.awaitLoadedAd(adFormatType)
    }

    override suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit
    ): Result<GarsavanAdInternal> {
        // The single holdout unit is resolved to its instance, tagged "holdout"; a null result
        // becomes a no-ad failure.
        val ad = adInstanceManager
            .createOrGetAdInstance(listOf(adUnit), adFormatType, adFormatType, "holdout")
            ?.first()
            ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        // An already ready instance is returned as is, so no second load request is made for it.
        if (ad.isReady) {
            GarsavanLogger.info(TAG, "Holdout ad already ready: ${ad.adUnitId}")
            return Result.success(ad)
        }

        GarsavanLogger.info(TAG, "Starting holdout load for: ${ad.adUnitId}")
        // Each holdout attempt gets a fresh load ID from the manager.
        val adLoadId = adInstanceManager.newAdLoadId()
        val loaded = adInstanceManager.startLoadingAd(
            adFormatType,
            adFormatType,
            ad,
            true,
            adLoadId,
            requestId,
            trackAdSequentialCall
        )

        // A null load result is reported with the instance's own loadError when one was recorded,
        // else the generic no-ad exception.
        return if (loaded != null) {
            Result.success(loaded)
        } else {
            val err = ad.loadError
            Result.failure(err?.let { FullscreenAdapter.AdLoadFailedException(it) }
                ?: FullscreenAdapter.noAdAvailableException)
        }
    }

    override fun notifyShown(adFormatType: GarsavanAdFormatType) {
        loadingStrategy.onAdShown(adFormatType)
    }

    /**
     * Only interstitial and rewarded have instance maps; any other format yields null.
     */
    private fun getAdInstance(adFormatType: GarsavanAdFormatType, adUnitId: String): FullscreenAd? =
        when (adFormatType) {
            GarsavanAdFormatType.INTER  -> adInstanceManager.interstitialInstances[adUnitId]
            GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances[adUnitId]
            else -> null
        }

    // Marks an ad as showing once it reports success and clears the flag once it is hidden.
    private fun emitShowingState(flow: Flow<ShowEvent>) {
        scope.launch {
            // If the flow ends without a Success event, nothing is emitted and the showing flag is
            // left unchanged.
            flow.firstOrNull { it is ShowEvent.Success } ?: return@launch
            FullscreenAdapter.isAdShowingFlow.emit(true)
            // The false is emitted even when the flow ends without a Hidden event, since
            // firstOrNull then just returns null.
            flow.firstOrNull { it is ShowEvent.Hidden }
            FullscreenAdapter.isAdShowingFlow.emit(false)
        }
    }

    private fun selectAdToShow(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String?
    ): FullscreenAd? {
        // An explicit ID that is unknown or not ready yields null, which show reports as a
        // failure; no other unit is tried.
        if (adUnitId == null) return selectBestAvailable(adFormatType)
        return getAdInstance(adFormatType, adUnitId)?.takeIf { it.isReady }
    }

    private fun selectBestAvailable(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        // Declared var because the rewarded pool may be extended with interstitials below.
        var loadedAds: List<FullscreenAd> = when (adFormatType) {
            GarsavanAdFormatType.INTER -> adInstanceManager.interstitialInstances.values.filter { it.isReady }
            GarsavanAdFormatType.REWARD -> adInstanceManager.rewardedInstances.values.filter { it.isReady }
            else -> return null
        }

        val strategy = configRepository.strategy?.configFor(adFormatType)
        // With swapRvInter on, a rewarded show request may serve an interstitial, since ready
        // interstitials join the candidate pool.
        if (adFormatType == GarsavanAdFormatType.REWARD && strategy?.swapRvInter == true) {
            val interAds = adInstanceManager.interstitialInstances.values.filter { it.isReady }
            GarsavanLogger.info(TAG, "swapRvInter: adding ${interAds.size} interstitial ads to rewarded pool")
            loadedAds = loadedAds + interAds
        }

        if (shouldShowFallback(adFormatType, loadedAds)) {
            // first cannot throw here because shouldShowFallback only returns true when the list
            // holds a fallback ad.
            val chosen = loadedAds.first { it.isFallback }
            GarsavanLogger.info(TAG, "Fallback ad selected for $adFormatType: ${chosen.adUnitId}")
            return chosen
        }

        // The manager ranks the pool and may return null, which show turns into a failure session.
        val result = adInstanceManager.findHighestCpmAd(adFormatType, loadedAds)
        GarsavanLogger.info(TAG, "Highest CPM ad selected for $adFormatType: ${result?.adUnitId ?: "none"}")
        return result
    }

    // A ready Google fallback ad is shown instead of the highest CPM ad with the configured probability.
    private fun shouldShowFallback(adFormatType: GarsavanAdFormatType, loadedAds: Collection<FullscreenAd>): Boolean {
        // Only the first ready fallback is checked; if it is not a Google network the method
        // returns false even when later fallbacks exist.
        val fallbackAd = loadedAds.firstOrNull { it.isFallback && it.isReady } ?: return false
        if (fallbackAd.networkName?.contains(GOOGLE_NETWORK_NAME, ignoreCase = true) != true) return false

        val config = configRepository.strategy?.configFor(adFormatType)
        val percentage = config?.lowCpmShowPercentage ?: Strategy.DEFAULT_LOW_CPM_SHOW_PERCENTAGE
        // A zero or negative percentage disables the fallback outright without rolling.
        if (percentage <= 0f) return false

        val roll = Random.nextFloat()
        // nextFloat returns a value in [0, 1), so with percentage 0.3 a roll of 0.25 picks the
        // fallback and 0.6 does not; any percentage of 1 or more always picks it.
        val showFallback = roll < percentage
        GarsavanLogger.info(TAG, "Die roll for $adFormatType: percentage=$percentage, roll=$roll, showFallback=$showFallback")
        return showFallback
    }

    override fun configureMediationSettings(
        mediationSettings: MediationSettings,
        registeredAdUnits: AdUnitsRegistered
    ) {
        // Gathers every non-fallback unit across all five formats, including banner, MREC and
        // app-open, not just the fullscreen ones.
        val highCpmAdUnitIds = listOf(
            registeredAdUnits.interstitial,
            registeredAdUnits.rewarded,
            registeredAdUnits.banner,
            registeredAdUnits.mrec,
            registeredAdUnits.appOpen
        ).flatten()
            .filter { !it.isFallback }
            .map { it.adUnitId }

        // With no high CPM units there is nothing to configure, so both settings are skipped.
        if (highCpmAdUnitIds.isEmpty()) return

        // The two settings are checked independently; each false flag passes the full ID list to
        // its own manager call.
        if (!mediationSettings.autoRetryHighCpm) {
            GarsavanLogger.info(TAG, "Disabling auto-retry for ${highCpmAdUnitIds.size} high CPM ad units")
            adInstanceManager.configureApplovinAutoRetryForAdUnitIds(highCpmAdUnitIds)
        }

        if (!mediationSettings.backToBackHighCpm) {
            GarsavanLogger.info(TAG, "Disabling back-to-back for ${highCpmAdUnitIds.size} high CPM ad units")
            adInstanceManager.configureBackToBackForAdUnitIds(highCpmAdUnitIds)
        }
    }
    companion object {
        private const val TAG = "FullscreenAdapter"
        /**
         * Matched as a case-insensitive substring of the ad's network name.
         */
        private const val GOOGLE_NETWORK_NAME = "Google"
    }
}
