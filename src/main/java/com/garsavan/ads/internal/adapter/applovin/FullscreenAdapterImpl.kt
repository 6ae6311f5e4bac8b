package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    adInstanceOperations: AdInstanceOperations,
    sequentialLoadingStrategy: SequentialLoadingStrategy,
    parallelLoadingStrategy: ParallelLoadingStrategy,
    holdoutLoadingStrategy: HoldoutLoadingStrategy,
) : FullscreenAdapter,
    AdInstanceOperations by adInstanceOperations,
    SequentialLoadingStrategy by sequentialLoadingStrategy,
    ParallelLoadingStrategy by parallelLoadingStrategy,
    HoldoutLoadingStrategy by holdoutLoadingStrategy {
    companion object {
        private const val TAG = "FullscreenAdapter"
        private const val GOOGLE_NETWORK_NAME = "Google"
    }

    /**
     * The config is re-read on every access, so a change to the flag applies to the next readiness
     * check or selection.
     */
    private val isRewardedToInterstitialFallbackEnabled: Boolean
        get() = configRepository.strategy?.configFor(GarsavanAdFormatType.REWARD)?.swapRvInter == true

    override fun isAdReady(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String?,
    ): Boolean {
        fun getLoadedInterstitial() = interstitialInstances.values.firstOrNull { it.isReady }

        val ad =
            when (adFormatType) {
                GarsavanAdFormatType.INTER -> {
                    if (adUnitId == null) {
                        getLoadedInterstitial()
                    } else {
                        interstitialInstances[adUnitId]?.takeIf { it.isReady }
                    }
                }
                GarsavanAdFormatType.REWARD -> {
                    if (adUnitId == null) {
                        val loadedAd = rewardedInstances.values.firstOrNull { it.isReady }
                        // With no adUnitId, a ready interstitial with a known revenue counts as a
                        // ready rewarded ad only while the fallback flag is on, as in showAd.
                        loadedAd ?: if (isRewardedToInterstitialFallbackEnabled) getRewardedAdsWithFallback().firstOrNull() else null
                    } else {
                        // With an explicit adUnitId, only that rewarded unit is checked, with no
                        // interstitial fallback.
                        rewardedInstances[adUnitId]?.takeIf { it.isReady }
                    }
                }
                // Asking about a non-fullscreen format is treated as a programming error rather
                // than "not ready".
                GarsavanAdFormatType.BANNER,
                GarsavanAdFormatType.MREC,
                ->
                    throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        return ad != null
    }

    override fun showAd(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?,
    ): Flow<ShowEvent> {
        // Non-fullscreen formats throw here, before selection. A fullscreen format with no ready
        // ad gets a one-event Failed flow instead of an exception.
        if (adFormatType == GarsavanAdFormatType.BANNER || adFormatType == GarsavanAdFormatType.MREC) {
            throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
        }

        // Select the best ad based on CPM or use specified adUnitId
        val ad = selectAdToShow(adFormatType, adUnitId)

        if (ad == null) {
            val msg = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, msg)
            return kotlinx.coroutines.flow.flowOf(
                ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), GarsavanAdError(msg, adUnitId)),
            )
        }

        val showFlow = ad.showAd(activity, placementId, customData)
        emitShowingState(showFlow = showFlow)

        return showFlow
    }

    override fun setAdExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: String?,
    ) {
        // Get ad from matching instances based on format type
        val ad =
            when (adFormatType) {
                GarsavanAdFormatType.INTER -> interstitialInstances[adUnitId]
                GarsavanAdFormatType.REWARD -> rewardedInstances[adUnitId]
                // Unlike showAd, these formats only log a warning and return. The lookup does not
                // check isReady, so parameters can be set on a unit that is still loading.
                GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> null
            }

        if (ad == null) {
            GarsavanLogger.warn(TAG, "setAdExtraParameter called but no $adFormatType ad found for adUnitId: $adUnitId")
            return
        }

        ad.setExtraParameter(key, value)
    }

    override fun setAdLocalExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        // Get ad from matching instances based on format type
        val ad =
            when (adFormatType) {
                GarsavanAdFormatType.INTER -> interstitialInstances[adUnitId]
                GarsavanAdFormatType.REWARD -> rewardedInstances[adUnitId]
                // Non-fullscreen formats and unknown units are ignored with a warning rather than
                // thrown.
                GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> null
            }

        if (ad == null) {
            GarsavanLogger.warn(TAG, "setAdLocalExtraParameter called but no $adFormatType ad found for adUnitId: $adUnitId")
            return
        }

        ad.setLocalExtraParameter(key, value)
    }

    /**
     * Returns the list of ads to use for rewarded ad selection.
     * If fallback is enabled, combines rewarded ads with interstitial fallback ads.
     */
    private fun getRewardedAdsWithFallback(): List<ApplovinAd> {
        val rewardedAds = rewardedInstances.values.filter { it.isReady }

        return if (!isRewardedToInterstitialFallbackEnabled) {
            rewardedAds
        } else {
            val interstitialFallbackAds =
                interstitialInstances.values.filter { it.isReady && (it.revenue ?: -1.0) >= 0.0 }

            rewardedAds + interstitialFallbackAds
        }
    }

    private fun emitShowingState(showFlow: Flow<ShowEvent>) {
        // The flow is handed back to the caller unchanged. This coroutine collects it separately
        // in scope, so showAd does not wait for the ad to be shown or hidden.
        scope.launch {
            // Wait for Success event to set isAdShowing = true
            showFlow.firstOrNull { it is ShowEvent.Success } ?: return@launch
            FullscreenAdapter.isAdShowingFlow.emit(true)

            // Wait for Hidden event to set isAdShowing = false
            showFlow.firstOrNull { it is ShowEvent.Hidden }
            FullscreenAdapter.isAdShowingFlow.emit(false)
        }
    }

    /**
     * Will return null if ad is not loaded.
     */
    private fun getSpecificAd(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
    ): ApplovinAd? =
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances[adUnitId]?.takeIf { it.isReady }
            GarsavanAdFormatType.REWARD -> rewardedInstances[adUnitId]?.takeIf { it.isReady }
            else -> null
        }

    /**
     * Picks the best ready ad for the given fullscreen format; null for other formats.
     */
    private fun selectBestAvailableAd(adFormatType: GarsavanAdFormatType): ApplovinAd? =
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> selectBestInterstitialAd()
            GarsavanAdFormatType.REWARD -> selectBestRewardedAd()
            else -> null
        }

    private fun selectBestInterstitialAd(): ApplovinAd? {
        // The instance maps and unit order lists come from the delegated interfaces, not from this
        // class.
        val readyAds = interstitialInstances.values.filter { it.isReady }
        // Decide if we should show admob low cpm ad first (die roll)
        val ad =
            if (shouldShowAdmobLowCpmAd(GarsavanAdFormatType.INTER, readyAds)) {
                // Select the last ready ad as the fallback
                readyAds.lastOrNull().also {
                    GarsavanLogger.info(TAG, "Fallback ad selected for INTER: ${it?.adUnitId ?: "none available"}")
                }
            } else {
                // Otherwise use the normal highest CPM selection
                findHighestCpmAd(
                    GarsavanAdFormatType.INTER,
                    readyAds,
                    interstitialAdUnitOrderList,
                ).also {
                    GarsavanLogger.info(TAG, "Highest CPM ad selected for INTER: ${it?.adUnitId ?: "none available"}")
                }
            }
        return ad
    }

    private fun selectBestRewardedAd(): ApplovinAd? {
        val rewardedAds = rewardedInstances.values.filter { it.isReady }
        // Decide if we should show admob low cpm ad first (die roll)
        if (shouldShowAdmobLowCpmAd(GarsavanAdFormatType.REWARD, rewardedAds)) {
            // Select the last ready ad as the fallback
            return rewardedAds.lastOrNull().also {
                GarsavanLogger.info(TAG, "Fallback ad selected for REWARD: ${it?.adUnitId ?: "none available"}")
            }
        }

        // Otherwise use the normal highest CPM selection
        val availableAds = getRewardedAdsWithFallback()
        return findHighestCpmAd(
            GarsavanAdFormatType.REWARD,
            availableAds,
            rewardedAdUnitOrderList,
        ).also {
            GarsavanLogger.info(TAG, "Highest CPM ad selected for REWARD: ${it?.adUnitId ?: "none available"}")
        }
    }

    private fun selectAdToShow(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String?,
    ): ApplovinAd? =
        if (adUnitId != null) {
            // An explicit adUnitId skips the die roll and the interstitial fallback, and yields
            // null if that unit is not ready.
            getSpecificAd(adFormatType, adUnitId)
        } else {
            selectBestAvailableAd(adFormatType)
        }

    /**
     * Decides whether to intentionally show the low-CPM AdMob ad first.
     *
     * This implements a fallback strategy where we randomly decide to display
     * the lowest CPM Google (AdMob) ad instead of the normal highest-CPM selection.
     *
     * The decision process:
     * 1. Get the fallback show percentage for the ad format
     * 2. Find the ad with the lowest CPM
     * 3. If the lowest CPM ad is from Google, roll the dice
     * 4. Return true if random value is less than the configured percentage
     *
     * @param adFormatType The ad format type (for logging/configuration)
     * @param loadedAds The list of currently loaded ads
     * @return true if the lowest CPM Google ad should be shown, false for normal process
     */
    private fun shouldShowAdmobLowCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: Collection<ApplovinAd>,
    ): Boolean {
        // An empty list returns false here, so for REWARD the caller goes on to the interstitial
        // fallback list instead of returning null.
        if (loadedAds.isEmpty()) {
            GarsavanLogger.error(TAG, "shouldShowAdmobLowCpmAd called with empty loadedAds. Returning false")
            return false
        }

        // Get the fallback show percentage (probability to show lowest CPM ad)
        val percentage = configRepository.strategy?.configFor(adFormatType)?.lowCpmShowPercentage ?: 0f

        // If percentage is 0, always use normal process
        if (percentage <= 0f) {
            return false
        }

        // Find the ad with the lowest CPM
        val lowestCpmAdUnit = loadedAds.minBy { it.revenue ?: Double.MAX_VALUE }

        // Only apply fallback if the lowest CPM ad is from Google (AdMob)
        val networkName = lowestCpmAdUnit.networkName
        // A null network name fails this check, so an ad without one never triggers the roll; the
        // match ignores case, so "Google" and "google bidding" both pass.
        if (networkName?.contains(GOOGLE_NETWORK_NAME, ignoreCase = true) != true) {
            GarsavanLogger.info(TAG, "Skipping die roll for $adFormatType: lowest CPM ad is not from Google")
            return false
        }

        // Roll the dice: random value between 0.0 and 1.0
        val randomValue = Random.nextFloat()

        // If random value is less than percentage, show lowest CPM ad (the AdMob ad)
        val shouldShowFallback = randomValue < percentage

        GarsavanLogger.info(
            TAG,
            "Die roll for $adFormatType: percentage=$percentage, random=$randomValue, showFallback=$shouldShowFallback",
        )

        return shouldShowFallback
    }
}
