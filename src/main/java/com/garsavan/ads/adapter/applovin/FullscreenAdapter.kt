/*
 * Loads and shows AppLovin interstitial and rewarded ads, keeping one ad object per ad-unit ID in
 * maps that persist across calls. configureAdUnits records the configured units and starts the
 * initializer. loadAd stores the unit order, reuses or creates instances, and returns an
 * already-ready ad or else the first of several parallel loads to succeed. showAd later picks from
 * the ready cached instances, using the order that the last loadAd stored for that format. Each
 * load outcome is reported to the events repository on the shared scope.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger

import java.util.Collections

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

/**
 * Both the load coroutines and the tracking calls run in scope, so they outlive the suspending
 * caller of loadAd.
 */
internal class FullscreenAdapter(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val configRepository: ConfigRepository,
    private val initializer: ApplovinInitializer,
    private val versionParser: ApplovinVersionParser
) {
    /**
     * Keyed by ad-unit ID, and entries are never removed, so a unit's ad object and its ready
     * state carry over between loadAd and showAd calls.
     */
    private val interstitialInstances: MutableMap<String, ApplovinAd> = Collections.synchronizedMap(mutableMapOf())
    private val rewardedInstances: MutableMap<String, ApplovinAd> = Collections.synchronizedMap(mutableMapOf())
    private val interstitialAdRepository = ApplovinInterstitialRepository(versionParser)

    /**
     * Holds every unit passed to configureAdUnits, despite the name; an instance created for an ID
     * found here gets auto-retry disabled.
     */
    @Volatile
    private var autoRetryDisabledAdUnitIds: List<AdUnit> = emptyList()
    /**
     * Ad-unit IDs in the order of the last interstitial loadAd, used by showAd as the priority
     * when revenue is missing.
     */
    @Volatile
    private var interstitialAdUnitOrderList: List<String> = emptyList()
    @Volatile
    private var rewardedAdUnitOrderList: List<String> = emptyList()

    /**
     * True if any cached instance of the format is ready, whichever loadAd made it; banner and
     * MREC throw rather than return false.
     */
    fun isAdReady(adFormatType: GarsavanAdFormatType): Boolean {
        val ad = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances.values.firstOrNull { it.isReady }
            GarsavanAdFormatType.REWARD -> rewardedInstances.values.firstOrNull { it.isReady }
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> {
                return throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
        return ad != null
    }

    /**
     * The list is read only when an instance is first created, so instances that already exist
     * keep the auto-retry flag they were built with.
     */
    fun configureAdUnits(adUnits: List<AdUnit>) {
        autoRetryDisabledAdUnitIds = adUnits

        // Start initialization as soon as we have ad-units.
        initializer.invoke(adUnits)
    }

    /**
     * Fails fast for banner and MREC, because the order-list step throws before any instance is
     * created.
     */
    suspend fun loadAd(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        context: Context,
        adUnits: List<AdUnit>,
        requestId: String,
    ): Result<GarsavanAdInternal> {
        // Done before loading so that a showAd call made during the load already sees this
        // request's unit order.
        val fallbackAdUnitOrderList = createAndStoreFallbackAdUnitOrderList(adFormatType, adUnits)
        GarsavanLogger.info(TAG, "Loading for $adFormatType from placement format $placementFormat with AppLovin key ${SdkServiceLocator.applovinSdk.sdkKey}, has started")

        // The timeout and context apply only to newly created instances; a cached instance keeps
        // the values it was first built with.
        val adInstances = adUnits.map { adUnit ->
            createOrGetAdInstance(adFormatType, adUnit.adUnitId, adUnit.timeoutSecs.toDuration(DurationUnit.SECONDS), context)
        }

        // Ready instances are not reloaded; each one that is not ready is stamped with requestId
        // for tracking and starts loading in scope.
        val adsAlreadyLoaded = adInstances.filter { it.isReady }
        val adsToBeLoaded = mutableMapOf<ApplovinAd, Deferred<ApplovinAd?>>()

        adInstances.filter { it.isReady.not() }.forEach { ad ->
            ad.requestId = requestId
            adsToBeLoaded.put(ad, scope.async { startLoadingAd(adFormatType, placementFormat, ad) })
        }

        GarsavanLogger.info(TAG, "Ads loaded: $adsAlreadyLoaded")
        GarsavanLogger.info(TAG, "Ads to be loaded: ${adsToBeLoaded.keys}")

        // An early return here does not stop the loads launched above; they keep running and
        // refill the cache for later calls.
        if (adsAlreadyLoaded.isNotEmpty()) {
            val existingAd = findHighestCpmAd(adFormatType, adsAlreadyLoaded, fallbackAdUnitOrderList)
            if (existingAd != null) {
                return Result.success(existingAd)
            }
        }

        // Generate flows that each await one deferred and then finish.
        val flows = adsToBeLoaded.values.map { deferred ->
            flow { emit(deferred.await()) }
        }

        // merge emits in completion order, and filterNotNull skips failures and timeouts, so the
        // fastest success wins, not the highest revenue. For example, if unit A loads in 2 s and
        // unit B in 1 s, B is returned. Collection then stops, but the Deferreds belong to scope
        // and keep loading.
        val firstLoadedAd = flows.merge().filterNotNull().firstOrNull()

        // Null here means every load failed or timed out, or there was nothing to load.
        return if (firstLoadedAd != null) {
            Result.success(firstLoadedAd)
        } else {
            noAdResult
        }
    }

    /**
     * Returns the IDs in the caller's order, so that index 0 is the top priority in
     * findHighestCpmAd.
     */
    private fun createAndStoreFallbackAdUnitOrderList(adFormatType: GarsavanAdFormatType, adUnits: List<AdUnit>): List<String> {
        val adUnitIdList = adUnits.map { adUnit -> adUnit.adUnitId }

        // Store the fallback order list only for the specific format type.
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                interstitialAdUnitOrderList = adUnitIdList
            }
            GarsavanAdFormatType.REWARD -> {
                rewardedAdUnitOrderList = adUnitIdList
            }
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> {
                throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
        return adUnitIdList
    }

    /**
     * getOrPut creates the ad object only the first time an ID is seen for a format; the same ID
     * under INTER and REWARD gets two separate objects.
     */
    private fun createOrGetAdInstance(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        loadTimeout: Duration,
        context: Context
    ): ApplovinAd {

        val ad = when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                interstitialInstances.getOrPut(adUnitId) {
                    val autoRetryDisabled = autoRetryDisabledAdUnitIds.any { it.adUnitId == adUnitId }
                    ApplovinInterstitialAd(
                        adUnitId,
                        loadTimeout,
                        interstitialAdRepository,
                        context,
                        autoRetryDisabled,
                        configRepository.REWARDED_INTERSTITIAL_FALLBACK_ENABLED
                    )
                }
            }
            GarsavanAdFormatType.REWARD -> {
                rewardedInstances.getOrPut(adUnitId) {
                    val autoRetryDisabled = autoRetryDisabledAdUnitIds.any { it.adUnitId == adUnitId }
                    ApplovinRewardedAd(context, adUnitId, loadTimeout, versionParser, autoRetryDisabled)
                }
            }
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> {
                throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }

        return ad
    }

    /**
     * Returns the ad on success and null on failure or timeout, and reports each outcome through
     * trackAdSequentialCall.
     */
    private suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: ApplovinAd
    ): ApplovinAd? {

        try {
            // The timeout is per ad, so one slow unit cannot hold back the others in loadAd's
            // merge.
            return withTimeout(ad.loadTimeout) {
                return@withTimeout if (ad.loadAd()) {

                    val loadDuration = ad.latency.toDuration(DurationUnit.MILLISECONDS)
                    // The logged cpm is revenue times 1000, e.g. revenue 0.002 is logged as cpm
                    // 2.0.
                    GarsavanLogger.info(TAG, "Load success ($loadDuration) $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId}, cpm: ${ad.revenue * 1000}")
                    trackAdSequentialCall(ad, placementFormatType, true)

                    ad

                } else {
                    val loadFailMessage = "Load failed $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId}. Reason: ${ad.loadErrorMsg}"
                    GarsavanLogger.info(TAG, loadFailMessage)
                    trackAdSequentialCall(ad, placementFormatType, false, loadFailMessage)
                    null
                }
            }
        } catch (e: TimeoutCancellationException) {
            val loadFailMessage = "Load timeout (${ad.loadTimeout}) $adFormatType ad with adUnitId: ${ad.adUnitId}"
            GarsavanLogger.info(TAG, loadFailMessage)
            trackAdSequentialCall(ad, placementFormatType, isFilled = false, loadFailMessage = loadFailMessage)
            return null
        }

    }

    /**
     * Always returns a flow; with no ready ad it is a single Failed event carrying an empty ad.
     */
    fun showAd(adFormatType: GarsavanAdFormatType, activity: Activity): Flow<ShowEvent> {
        val ad = when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                val loadedAds = interstitialInstances.values.filter { it.isReady }
                findHighestCpmAd(adFormatType, loadedAds, interstitialAdUnitOrderList)
            }
            GarsavanAdFormatType.REWARD -> {
                val loadedRewardedAds = rewardedInstances.values.filter { it.isReady }
                // With the fallback enabled, ready interstitials with non-negative revenue compete
                // with rewarded ads; a zero revenue still counts and forces the order-based path
                // below.
                val loadedInterstitialFallbackAds = if (configRepository.REWARDED_INTERSTITIAL_FALLBACK_ENABLED) {
                    interstitialInstances.values.filter { it.isReady && (it.revenue >= 0) }
                } else {
                   emptyList()
                }

                val loadedAds = loadedRewardedAds + loadedInterstitialFallbackAds
                // Interstitial IDs are not in the rewarded order list, so on the order-based path
                // they rank after every listed rewarded unit.
                findHighestCpmAd(adFormatType, loadedAds, rewardedAdUnitOrderList)
            }
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> {
                return throw IllegalStateException("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }

        return ad?.showAd(activity) ?: run {
            val msg = "Show error: No loaded ${adFormatType} ad."
            GarsavanLogger.warn(TAG, msg)
            flowOf(ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), msg))
        }
    }

    /**
     * Finds the highest CPM based on `ad.revenue` for the specified [adFormatType].  
     * If any loaded ad has no revenue info, the method falls back to the order list of ad unit IDs
     * stored when loading, where an ad is selected by placement priority.
     *
     * @param adFormatType       The ad format type to map the scenario.
     * @param loadedAds          A list of currently loaded ads to be filtered.
     * @param fallbackOrderList  A list of ad unit IDs defining the fallback selection order if no revenue info is available.
     *
     * @return The highest `ApplovinAd` based on revenue or the first ad in the fallback order, or null if no ad is loaded.
     */

    private fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<ApplovinAd>,
        fallbackOrderList: List<String>
    ): ApplovinAd? {

        // A single ad with revenue at or below zero switches the whole choice to list order,
        // ignoring the others' revenue. For example, X at 0.003 in position 1 and Y at 0 in
        // position 0 gives Y.
        return if (loadedAds.any { it.revenue <= 0.0 }) {

            loadedAds.filter { it.revenue <= 0.0 }.forEach { ad ->
                GarsavanLogger.info(TAG, "Network ${ad.networkName} with adUnitId ${ad.adUnitId} has no revenue info. Revenue: ${ad.revenue}")
            }
            // IDs absent from the list map to Int.MAX_VALUE; among equal ranks minByOrNull keeps
            // the first one in loadedAds.
            loadedAds.minByOrNull { ad ->
                fallbackOrderList.indexOf(ad.adUnitId).takeIf { it != -1 } ?: Int.MAX_VALUE
            }

        } else {

            // On ties the first one in loadedAds wins; an empty list never reaches here as any()
            // is false, and it yields null.
            val highestCpmAd = loadedAds.maxByOrNull { it.revenue }

            // Check if an interstitial ad was returned while calling this method for REWARD and the interstitial revenue is higher.
            // If the interstitial revenue is higher, log that and return it.
            if (highestCpmAd != null) {
                if (adFormatType == GarsavanAdFormatType.REWARD && highestCpmAd is ApplovinInterstitialAd) {
                    GarsavanLogger.info(TAG, "Find Highest CPM was called from $adFormatType but returning $highestCpmAd instead, as it has higher CPM")
                }
            }
            highestCpmAd
        }
    }

    /**
     * Fire-and-forget: it returns the launched Job, and requestId comes from the stamp set in
     * loadAd.
     */
    internal fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isFilled: Boolean,
        loadFailMessage: String? = null,
    ) = scope.launch {

        eventsRepository.trackSequentialCall(
            requestId = ad.requestId,
            placementTag = ad.placementTag,
            adFormat = ad.adFormat,
            adSource = ad.networkName,
            cpmFloorAdUnitId = ad.adUnitId,
            isFilled = isFilled,
            unfilledReason = loadFailMessage,
            winningBidValue = ad.revenue,
            creativeId = ad.creativeId,
            isExternal = false,
            latencyMillis = ad.latency,
            placementFormat = placementFormat.name
        )
    }

    companion object {
        /**
         * A single Result is shared by every failed load, so every failure returns the same
         * Exception instance.
         */
        private val noAdResult = Result.failure<GarsavanAdInternal>(Exception("No ad available"))
        private const val TAG = "ApplovinAdapter"
    }
}
