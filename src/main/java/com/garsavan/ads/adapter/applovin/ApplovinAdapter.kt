/*
 * Loads and shows full-screen interstitial and rewarded ads, one reusable ad object per ad unit
 * id. initialize stores the ad unit list and hands it to the initializer. loadAd rebuilds the
 * per-format order list and creates or reuses ad objects. It returns an already-ready ad at once
 * if it can; otherwise it starts parallel loads under timeouts and returns the first that fills.
 * showAd and isAdReady read the same instance maps. showAd uses findHighestCpmAd with the order
 * list left by the latest loadAd, so loadAd is expected to run first. Analytics are sent in
 * coroutines launched on the shared scope.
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
import com.garsavan.ads.service.AdRules
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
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
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The instance maps and order lists are plain mutable collections shared by loadAd, showAd and
 * isAdReady; nothing here guards them against concurrent access.
 */
internal class ApplovinAdapter(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val configRepository: ConfigRepository,
    private val initializer: ApplovinInitializer,
    private val versionParser: ApplovinVersionParser,
    private val adRules: AdRules,
) {

    companion object {
        private const val TAG = "ApplovinAdapter"
        /**
         * One shared failure value, returned by loadAd whenever no started load produces an ad.
         */
        private val noAdResult = Result.failure<Nothing>(Exception("No ad available"))
    }

    /**
     * Filled lazily by createOrGetAdInstance and kept across loads, so an ad loaded by one call
     * stays available to later showAd and isAdReady calls.
     */
    private val interstitialInstances = mutableMapOf<AdUnitId, ApplovinAd>()
    private val rewardedInstances = mutableMapOf<AdUnitId, ApplovinAd>()
    /**
     * A single repository instance is handed to every interstitial ad object this adapter creates.
     */
    private val interstitialAdRepository = ApplovinInterstitialRepository(versionParser)
    /**
     * initialize stores the whole list it receives; createOrGetAdInstance treats any ad unit id
     * found here as auto-retry disabled, so instances created before initialize get false.
     */
    private var autoRetryDisabledAdUnitIds: List<AdUnit> = emptyList()
    /**
     * Holds the ad unit ids of the latest loadAd for this format, in request order;
     * findHighestCpmAd uses it to rank ads that lack revenue.
     */
    private val interstitialAdUnitOrderList: MutableList<AdUnitId> = mutableListOf()
    private val rewardedAdUnitOrderList: MutableList<AdUnitId> = mutableListOf()

    /**
     * Answers with the first ready instance in map order, with no revenue ranking. The analytics
     * call is launched rather than awaited, so the answer returns immediately.
     */
    fun isAdReady(adFormatType: GarsavanAdFormatType): Boolean {
        val readyAd = when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                // When the rules refuse this format, the adapter reports not ready even if loaded
                // ads exist.
                if (adRules.canShowAd(adFormatType)) {
                    interstitialInstances.values.firstOrNull { it.isReady() }
                } else {
                    null
                }
            }

            GarsavanAdFormatType.REWARD -> {
                if (adRules.canShowAd(adFormatType)) {
                    rewardedInstances.values.firstOrNull { it.isReady() }
                } else {
                    null
                }
            }

            // error throws IllegalStateException, so callers must only pass fullscreen formats.
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> {
                error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }

        scope.launch {
            eventsRepository.trackIsAdReady(
                requestId = readyAd?.requestId ?: "",
                placementTag = readyAd?.placementTag ?: "",
                adFormat = readyAd?.adFormat ?: "",
                network = readyAd?.networkName ?: "",
                isAdReady = readyAd != null
            )
        }
        return readyAd != null
    }

    /**
     * Must run before instances are created, because the auto-retry flag is read only when an ad
     * object is first built.
     */
    fun initialize(adUnits: List<AdUnit>) {
        this.autoRetryDisabledAdUnitIds = adUnits
        initializer.invoke(adUnits)
    }

    suspend fun loadAd(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        context: Context,
        adUnits: List<AdUnit>,
        requestId: String,
    ): Result<GarsavanAdInternal> {

        // The stored order list is replaced before any loading, so a later showAd ranks ads by
        // this request's order.
        val fallbackAdUnitOrderList = createAndStoreFallbackAdUnitOrderList(adFormatType, adUnits)

        GarsavanLogger.info(
            TAG,
            "Loading for $adFormatType from placement format $placementFormat with AppLovin key ${SdkServiceLocator.applovinSdk.sdkKey}, has started"
        )

        // Because getOrPut reuses existing objects, timeout and context only take effect the first
        // time an ad unit id is seen.
        val adInstances = adUnits.map {
            createOrGetAdInstance(adFormatType, it.adUnitId, it.timeoutSecs.toDuration(DurationUnit.SECONDS), context)
        }
        val adsAlreadyLoaded = adInstances.filter { it.isReady() }
        val adsToBeLoaded = adInstances
            .filterNot { it.isReady() }
            .associateWith {
                it.requestId = requestId

                scope.async {
                    startLoadingAd(adFormatType, placementFormat, it)
                }
            }

        GarsavanLogger.info(TAG, "Ads loaded: $adsAlreadyLoaded")
        GarsavanLogger.info(TAG, "Ads to be loaded: ${adsToBeLoaded.keys}")

        // A ready ad short-circuits the wait, while the loads started above still run on in the
        // background.
        if (adsAlreadyLoaded.isNotEmpty()) {
            val ad =
                findHighestCpmAd(adFormatType, adsAlreadyLoaded, fallbackAdUnitOrderList)
            if (ad != null) return Result.success(ad)
        }

        // merge collects all loads concurrently, so firstOrNull yields the earliest success in
        // completion order, not the highest revenue. For example, if A fills after 2 s and B after
        // 5 s, A is returned at about 2 s. Cancelling the collection stops only the awaiting, not
        // the scope-owned loads.
        val waitForAd = adsToBeLoaded.values.map { deferred ->
            flow {
                val ad = deferred.await()
                emit(ad)
            }
        }

        // If every load yields null, the merged flow completes empty and noAdResult is returned.
        return waitForAd.merge()
            .filterNotNull()
            .firstOrNull()
            ?.let { Result.success(it) } ?: noAdResult
    }

    private fun createAndStoreFallbackAdUnitOrderList(
        adFormatType: GarsavanAdFormatType,
        adUnits: List<AdUnit>
    ): List<AdUnitId> {
        // Picks the stored list for this format so showAd can read it later; other formats throw.
        val adUnitOrderList: MutableList<AdUnitId> = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialAdUnitOrderList
            GarsavanAdFormatType.REWARD -> rewardedAdUnitOrderList
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> {
                error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
        adUnitOrderList.clear()
        adUnitOrderList.addAll(
            adUnits.map { adUnit -> adUnit.adUnitId }
        )
        // Returns a copy, so a later loadAd that clears the stored list does not change the list
        // this call ranks with.
        return adUnitOrderList.toList()
    }

    private fun createOrGetAdInstance(
        adFormatType: GarsavanAdFormatType,
        adUnitId: AdUnitId,
        loadTimeout: Duration,
        context: Context,
    ): ApplovinAd {
        return when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                interstitialInstances.getOrPut(adUnitId) {
                    val autoRetryDisabled =
                        autoRetryDisabledAdUnitIds.any { it.adUnitId == adUnitId }
                    // The fallback flag is captured once, when the interstitial object is created.
                    val rewardedInterstitialFallbackEnabled =
                        configRepository.REWARDED_INTERSTITIAL_FALLBACK_ENABLED
                    ApplovinInterstitialAd(
                        adUnitId = adUnitId,
                        loadTimeout = loadTimeout,
                        interstitialAdRepository = interstitialAdRepository,
                        context = context,
                        autoRetryDisabled = autoRetryDisabled,
                        rewardedInterstitialFallbackEnabled = rewardedInterstitialFallbackEnabled
                    )
                }
            }

            GarsavanAdFormatType.REWARD -> {
                rewardedInstances.getOrPut(adUnitId) {
                    val autoRetryDisabled =
                        autoRetryDisabledAdUnitIds.any { it.adUnitId == adUnitId }
                    ApplovinRewardedAd(
                        context = context,
                        adUnitId = adUnitId,
                        loadTimeout = loadTimeout,
                        versionParser = versionParser,
                        autoRetryDisabled = autoRetryDisabled
                    )
                }
            }

            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> {
                error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
    }

    /**
     * Turns both failure and timeout into null, which lets loadAd drop them with filterNotNull.
     */
    private suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: ApplovinAd,
    ): ApplovinAd? = try {
        // withTimeout cancels loadAd once loadTimeout passes and throws
        // TimeoutCancellationException, which the catch below handles; an ad unit with timeoutSecs
        // 10 gets 10 seconds.
        withTimeout(ad.loadTimeout) {
            val isLoaded = ad.loadAd()
            if (isLoaded) {
                GarsavanLogger.info(
                    TAG,
                    "Load success (${ad.latency.toDuration(DurationUnit.MILLISECONDS)}) $adFormatType" +
                            " ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId}," +
                            " cpm: ${ad.revenue * 1000}"
                )
                trackAdSequentialCall(
                    ad = ad,
                    placementFormat = placementFormatType,
                    isFilled = true
                )
                ad
            } else {
                val loadFailMessage =
                    "Load failed $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId}." +
                            " Reason: ${ad.loadErrorMsg}"
                GarsavanLogger.info(TAG, loadFailMessage)
                trackAdSequentialCall(
                    ad = ad,
                    placementFormat = placementFormatType,
                    isFilled = false,
                    loadFailMessage = loadFailMessage
                )
                null
            }
        }
    } catch (e: TimeoutCancellationException) {
        val loadFailMessage = "Load timeout (${ad.loadTimeout}) $adFormatType" +
                " ad with adUnitId: ${ad.adUnitId}"
        GarsavanLogger.info(TAG, loadFailMessage)
        trackAdSequentialCall(
            ad = ad,
            placementFormat = placementFormatType,
            isFilled = false,
            loadFailMessage = loadFailMessage
        )
        null
    }

    fun showAd(
        adFormatType: GarsavanAdFormatType,
        activity: Activity
    ): Flow<ShowEvent> {
        // Both formats take candidates only from instances that are ready now, so showAd never
        // starts a load itself.
        val ad = when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                val loadedAds =
                    if (adRules.canShowAd(adFormatType)) interstitialInstances.values.filter { it.isReady() } else emptyList()
                findHighestCpmAd(
                    adFormatType,
                    loadedAds,
                    interstitialAdUnitOrderList,
                )
            }

            GarsavanAdFormatType.REWARD -> {
                val loadedAds =
                    if (adRules.canShowAd(adFormatType)) {
                        // For a rewarded request, ready interstitials join the candidates when the
                        // fallback setting is on. Negative revenue excludes an interstitial, but
                        // zero revenue does not.
                        rewardedInstances.values.filter { it.isReady() } +
                                // check fallback setting
                                if (configRepository.REWARDED_INTERSTITIAL_FALLBACK_ENABLED) {
                                    interstitialInstances.values
                                        .filter {
                                            // check negative revenue
                                            it.isReady() && it.revenue >= 0
                                        }
                                } else {
                                    emptyList()
                                }
                    } else {
                        emptyList()
                    }
                // Ranking uses the rewarded order list, so interstitial fallback ids missing from
                // it rank last when revenue is not used.
                findHighestCpmAd(
                    adFormatType,
                    loadedAds,
                    rewardedAdUnitOrderList
                )
            }

            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> {
                error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }

        // Callers always get a flow: without a candidate it emits a single Failed event carrying
        // an empty ad.
        return ad?.showAd(activity) ?: run {
            val msg = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, msg)
            flowOf(ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), msg))
        }
    }

    /**
     * If any candidate has revenue <= 0, revenue is ignored for all of them and the ad whose id
     * comes earliest in the order list wins. For example, A with 0.003 and B with 0 under order
     * [B, A] gives B. Otherwise the highest revenue wins, the first on ties; an empty list gives
     * null.
     */
    private fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<ApplovinAd>,
        fallbackOrderList: List<AdUnitId>,
    ): ApplovinAd? {
        val adsWithoutRevenueInfo = loadedAds.filter { ad ->
            ad.revenue <= 0
        }

        val ad = if (adsWithoutRevenueInfo.isNotEmpty()) {
            adsWithoutRevenueInfo.forEach { ad ->
                GarsavanLogger.info(
                    TAG,
                    "Network ${ad.networkName} with adUnitId ${ad.adUnitId} has no revenue info. Revenue: ${ad.revenue}"
                )
            }
            // If ads are found without revenue info, return the ad that comes first in the fallback order
            loadedAds.minByOrNull { ad ->
                fallbackOrderList.indexOf(ad.adUnitId).takeIf { it != -1 } ?: Int.MAX_VALUE
            }
        } else {
            loadedAds.maxByOrNull { ad ->
                ad.revenue
            }?.also { ad ->
                if (adFormatType == GarsavanAdFormatType.REWARD && ad is ApplovinInterstitialAd) {
                    GarsavanLogger.info(
                        TAG,
                        "Find Highest CPM was called from $adFormatType but returning $ad instead, as it has higher CPM"
                    )
                }
            }
        }

        return ad
    }

    /**
     * Used for sequential adapter calls
     */
    private fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isFilled: Boolean,
        loadFailMessage: String? = null,
    ): Job =
        scope.launch {
            eventsRepository.trackSequentialCall(
                requestId = ad.requestId,
                placementTag = ad.placementTag,
                adFormat = ad.adFormat,
                adNetwork = ad.networkName,
                adUnitId = ad.adUnitId,
                isFilled = isFilled,
                loadFailMessage = loadFailMessage,
                revenue = ad.revenue,
                creativeId = ad.creativeId,
                revenuePrecision = false,
                latency = ad.latency,
                placementFormat = placementFormat.name
            )
        }
}
